/*
 * Extracts image ids from a record string of ';'-separated entries.
 */
package com.torvilio.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TaskRecordUtil {
	static final String LOG_TAG = "TaskRecordUtil";

	public static List<Integer> decodeRecordData(String recordData){
		List<Integer> imgIds = new ArrayList<Integer>();
		// Null, blank or the literal text "null" all return an empty list.
		if(recordData!=null&&!recordData.trim().equals("")&&!recordData.equals("null")){
			String[] datas = recordData.split(";");
			
			for(int j = 0 ; j < datas.length ; j++){
				if(datas[j].trim().length()<=0)
					continue;
				if(datas[j].length()<=1)
					continue;
				// Only the first character is the type, so "12,3" is read as type 1.
				String typeStr = datas[j].substring(0, 1);
				if(typeStr!=null&&Character.isDigit(typeStr.charAt(0))){
					Log.i(LOG_TAG, "decodeRecordData,typeStr:"+typeStr);
					int dataType = Integer.parseInt(typeStr);
					// Skips the character at index 1, whatever it is, so a two-character entry
					// leaves nothing and is skipped. Example: "5:7,9;3:2" yields [7, 9].
					String dataStr = datas[j].substring(2,datas[j].length());
					if(dataStr.trim().equals(""))
						continue;
					String[] dataIds = dataStr.split(",");
					
					switch (dataType) {
					case 0:

						break;
					case 3:
						
						break;
					// Only type 5 contributes ids. An id that is not a plain integer, including
					// one with a space, throws NumberFormatException.
					case 5:
						for(int k =0 ; k<dataIds.length;k++){
							imgIds.add(Integer.parseInt(dataIds[k]));
						}
						break;
					default:
						break;
					}
				}

			}
			
		}
		return imgIds;
	}

}
