/*
 * Parser variant that adds the letter R to the test string given to the standard preprocessing. It
 * then rewrites fixed numeric identifiers in every field into site codes of the form RU_A_nnn.
 */
package org.tordefen.ibg.tsm.parsing;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.tordefen.ibg.tsm.utils.Logging;
import org.hibernate.Session;

public class LUAFiles extends StandardFileParser{
	protected String testString = "0123456789R";
	
	public LUAFiles(Session session, Logging logging, Boolean duplicateFormat, TaskExecutionContext context) throws Exception{
		super(session, logging, duplicateFormat, context);
	}

	@Override
	public String[] preProcess(String[] lineData, String test) throws Exception{
		// A null result from the parent is handed back unchanged, so the replacements run only on
		// non-null lines.
		lineData = super.preProcess(lineData, test + "R");
		if(lineData == null){
			return lineData;
		}
		for(int i=0; i<lineData.length; i++){
			// Replacement matches substrings anywhere in a field, not whole fields, so an
			// identifier inside longer text is rewritten too. The fifteen mappings run in the
			// listed order.
			lineData[i] = lineData[i]
					.replace("2823900000200", "RU_A_985")
					.replace("2824590000400", "RU_A_953")
					.replace("2822900000200", "RU_A_984")
					.replace("2828300000200", "RU_A_965")
					.replace("2825190000200", "RU_A_958")
					.replace("2822700000200", "RU_A_982")
					.replace("2824900000100", "RU_A_987")
					.replace("2824900000300", "RU_A_988")
					.replace("2825330000100", "RU_A_989")
					.replace("2821530000200", "RU_A_981")
					.replace("2824450000100", "RU_A_986")
					.replace("2828900000200", "RU_A_966")
					.replace("2822870000100", "RU_A_983")
					.replace("2829100000100", "RU_A_960")
					.replace("2823500000100", "RU_A_961");
		}	
		return lineData;
	}
}
