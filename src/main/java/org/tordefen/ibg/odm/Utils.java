/*
 * Returns null for null or the exact text "null"; otherwise drops newlines and turns semicolons
 * into commas, so "x;y" plus a newline becomes "x,y".
 */
package org.tordefen.ibg.odm;

public class Utils {

    /**
     * @param string
     * @return
     */
    public static String trim( String string ) {
        if( string == null )
            return string;
        if( string.matches( "null" ) )
            return null;
        return string.replace( "\n", "" ).replace( ";", "," );
    }

}
