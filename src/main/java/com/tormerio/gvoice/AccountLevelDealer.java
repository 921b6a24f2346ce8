/*
 * Reads account page text one line at a time and copies three values into the shared GVoice
 * object: the number from a {'raw': line, the token from a '_rnr_se' line, and a flag set by a var
 * _gcData line. Each matching line raises params, and deal returns true on the third match.
 */
package com.tormerio.gvoice;

import com.tormerio.chatlib.Data;

public class AccountLevelDealer implements LineDealer{
	private int params;
	final GVoice gvoice;
	public AccountLevelDealer(GVoice gvoice){
		this.gvoice = gvoice;
		//when params is 3, we will return true.
		this.params = 0;
	}
	@Override
	public boolean deal(String line) {
		if(Data.isDebugging()){
			System.out.println(line);
		}
		if(line.contains("{'raw':")){
			// Splitting on single quotes leaves the value as the fourth piece, so {'raw':'x' gives
			// {, raw, :, x and temp[3] is x.
			String []temp = line.split("\\'");
			gvoice.gvoiceNumber = temp[3];
			params++;
			if(params == 3){
				return true;
			}
		}
		else if(line.contains("'_rnr_se'")){
			String []temp = line.split("\\'");
			gvoice.rnrsee = temp[3];
			params++;
			if(params == 3){
				return true;
			}
		}
		else if(line.contains("var _gcData")){
			gvoice.hasTag = true;
			params++;
			if(params == 3){
				return true;
			}
		}
		return false;
	}
}
