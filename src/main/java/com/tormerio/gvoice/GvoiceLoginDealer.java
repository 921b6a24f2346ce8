/*
 * Collects each key=value line into loginResultInfo. Splitting at the first '=' lets values keep
 * later '=' signs, and a repeated key overwrites the earlier one. deal always returns false.
 */
package com.tormerio.gvoice;

import java.util.HashMap;

class GvoiceLoginDealer implements LineDealer{
	HashMap loginResultInfo;
	final GVoice gvoice;
	
	GvoiceLoginDealer(GVoice gvoice){
		this.gvoice = gvoice;
		loginResultInfo = new HashMap<String,String>();
	}

	@Override
	public boolean deal(String line) {
		if(line!=null){
			String[] param = line.split("\\=", 2);
			if(param != null && param.length==2){
				loginResultInfo.put(param[0], param[1]);
			}
		}
		return false;
		
	}
	
}
