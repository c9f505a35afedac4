package za.co.melsania.genesissystems.control;

import android.util.SparseArray;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.db.accountDB;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.AppTrigger;
import za.co.melsania.genesissystems.model.CRDMaster;
import za.co.melsania.genesissystems.model.PURORDDET;
import za.co.melsania.genesissystems.model.PURORDHDR;
import za.co.melsania.genesissystems.model.STKBalance;

/**
 * Saves documents locally and queues them for upload through hub triggers.
 */
public class DocumentUtil	{


	//PURORDER
	public SparseArray<String> SavePURORDER(hubDB hubdb, documentDB documentdb, stockDB stockdb, accountDB accountdb, CRDMaster userdata, String usr, PURORDHDR newPURORDHDR, List<PURORDDET> newPURORDDET, String task){

		// Key 0 holds the status code, key 1 the message and key 2 the order number on success;
		// the connection-failure default stands unless a later step overwrites it.
		SparseArray<String> sysResult = new SparseArray<>();
		sysResult.put(0,"X-000");
		sysResult.put(1,"Failed To Connect");

		try	{

			boolean ValidForm = true;

			hubdb.getSysTxtp("PUR","PURORD");

			Date today = new Date();
			Calendar cal = Calendar.getInstance();
			try	{
				cal.setTime(today);
			}	catch(Exception io)	{
				io.fillInStackTrace();	
			}


			if (newPURORDHDR.ORDERNO<=0)	{

				//Generate New Docnum
				newPURORDHDR.ORDERNO = Utils.String2Int(hubdb.GenerateDocNo(newPURORDHDR.CO, newPURORDHDR.BRANCH, "PURORD", usr, "", ""));
				// A negative generated number becomes 0, so the header check below rejects the
				// order as missing ORDERNO.
				if (newPURORDHDR.ORDERNO<0)	{
					newPURORDHDR.ORDERNO = 0;
				}

				//Regenerate while the number is already taken
				while (documentdb.checkPURORDHDR_CodeExist(newPURORDHDR.CO,newPURORDHDR.BRANCH,newPURORDHDR.ORDERNO)){
					newPURORDHDR.ORDERNO = Utils.String2Int(hubdb.GenerateDocNo(newPURORDHDR.CO, newPURORDHDR.BRANCH, "PURORD", usr, "", ""));
				}

			}	
			
		if (ValidForm)	{

			// Only the first missing header field is reported.
			if (newPURORDHDR.CO.isEmpty()){
				sysResult.put(0,"X");
				sysResult.put(1,"Missing [CO] On Header!");
				ValidForm = false;
			}	else if (newPURORDHDR.BRANCH.isEmpty())	{
				sysResult.put(0,"X");
				sysResult.put(1,"Missing [BRANCH] On Header!");
				ValidForm = false;
			}	else if (newPURORDHDR.ORDERNO==0)	{
				sysResult.put(0,"X");
				sysResult.put(1,"Missing [ORDERNO] On Header!");
				ValidForm = false;
			}	else if (newPURORDHDR.ACCOUNT.isEmpty())	{
				sysResult.put(0,"X");
				sysResult.put(1,"Missing [ACCOUNT] On Header!");
				ValidForm = false;
			}

		}
			
			// The label lets a failed header save skip the lines and the trigger.
			backup:
			if (ValidForm)	{

				if (!documentdb.updatePURORDHDR(newPURORDHDR, false))	{
					sysResult.put(0,"X");
					sysResult.put(1,"Failed To Save Document Header[LOCAL]!");
					ValidForm = false;
					break backup;
				}
				
				//UPDATE THE LINES
				//SAVE PURORDDET
				for (PURORDDET pURORDDET : newPURORDDET)	{
					// Each line is re-keyed to the header, so the lines follow a newly generated
					// order number.
					pURORDDET.CO = newPURORDHDR.CO;
					pURORDDET.BRANCH = newPURORDHDR.BRANCH;
					pURORDDET.ORDERNO = newPURORDHDR.ORDERNO;
					
					//Lines without a WH take the header's WH
					if (pURORDDET.WH.isEmpty()) {
						pURORDDET.WH = newPURORDHDR.WH;
					}
					
					documentdb.updatePURORDDET(pURORDDET);
					
					
					//UPDATE PURORDERED
					if (newPURORDHDR.STATUS.equalsIgnoreCase("9") || newPURORDHDR.STATUS.equalsIgnoreCase("C")) {
						double linkqty = pURORDDET.LinkQty;
						
						STKBalance stkbal = stockdb.CalcSTKBalance(pURORDDET.CO, pURORDDET.BRANCH, 
								pURORDDET.STOCKCODE,
								pURORDDET.WH);					
						// With no balance row for this stock code and WH, a new one is keyed from
						// the line.
						if (stkbal == null)	{
							stkbal = new STKBalance();
							stkbal.STOCKCODE = pURORDDET.STOCKCODE;
							stkbal.CO = pURORDDET.CO;
							stkbal.BRANCH = pURORDDET.BRANCH;
							stkbal.WH = pURORDDET.WH;
						}
						
						stkbal.PurOrder= stkbal.PurOrder + linkqty;
						
						stockdb.updateSTKBalance(stkbal);	
					}
					
					
				}


				//=======(Insert Trigger:Upload)=======//
				AppTrigger appTrigger = new AppTrigger();
				appTrigger.CO = newPURORDHDR.CO;
				appTrigger.BRANCH = newPURORDHDR.BRANCH;
				appTrigger.TASK_ACTION = "UPLOAD";
				appTrigger.TASK = "PURORD";
				appTrigger.TXTP = "";
				appTrigger.DOCNO = String.valueOf(newPURORDHDR.ORDERNO);
				appTrigger.REQ_DATE = GENESIS.dateFormat.format(new Date());
				appTrigger.REQ_TIME = GENESIS.timeFormat.format(new Date());
				appTrigger.REQ_USER = task;
				appTrigger.STATUS = "0";

				// Code "0" is returned even when the trigger fails; only full success puts the
				// order number in key 2.
				if (hubdb.createAppTrigger(appTrigger))	{
					sysResult.put(0,"0");
					sysResult.put(1,"Saved!");
					sysResult.put(2,String.valueOf(newPURORDHDR.ORDERNO));	
				}	else	{
					sysResult.put(0,"0");
					sysResult.put(1,"Failed To Create Trigger!");
				}	

			}				

		}	catch (Exception e)	{
			// Work written before the exception is not undone here.
			sysResult.put(0,"X-0013");
			sysResult.put(1,e.getMessage());
			sysResult.put(2,"");
		} 

		return sysResult;

	}

}
