/*
 * Parser variant that reworks each line before standard preprocessing: it joins the date and time
 * fields into one and maps _SR_ and _SE_ in site codes to _S_ and _B_. It then passes the altered
 * line to the parent.
 */
package org.tordefen.ibg.tsm.parsing;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.tordefen.ibg.tsm.utils.Logging;
import org.hibernate.Session;

public class SoilNet extends StandardFileParser{
		
	public SoilNet(Session session, Logging logging, Boolean duplicateFormat, TaskExecutionContext context) throws Exception{
		super(session, logging, duplicateFormat, context);
	}

	@Override
	public String[] preProcess(String[] lineData, String test) throws Exception{
		// merge date and time column for standard processing
		if(super.getSeparator().contains("\\s+")){
			lineData[this.getToDateTimeColumnNumber()-1] = lineData[this.getToDateTimeColumnNumber()-1] + " " + lineData[this.getToDateTimeColumnNumber()];
		}else{
			lineData[this.getToDateTimeColumnNumber()-1] = lineData[this.getToDateTimeColumnNumber()-1] + this.getSeparator() + lineData[this.getToDateTimeColumnNumber()];
		}
		// repair site names
		if(this.getSiteCodeColumnNumber() > 1){
			lineData[this.getSiteCodeColumnNumber()-1] = lineData[this.getSiteCodeColumnNumber()-1].replace("_SR_", "_S_").replace("_SE_", "_B_");
		}
		return super.preProcess(lineData, test);
	}	
}
