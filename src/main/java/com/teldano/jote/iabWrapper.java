/*
 * Wraps Google Play in-app billing for a Unity game, turning purchases into Unity messages that
 * credit currency or unlock the full version. The constructor creates the IabHelper, starts its
 * asynchronous setup, registers an activity-result hook and binds the billing service. Once setup
 * succeeds, the inventory listener runs and finishes any leftover consumable. Each Buy method
 * opens a purchase flow guarded by the static purchaseInProgress flag. The purchase listener
 * consumes consumables or marks premium, and the consume listener credits Unity on the UI thread.
 * JOTEPremium and RestoreTransaction query mService directly, so they depend on the service
 * connection having completed first.
 */
package com.teldano.jote;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.teldano.jote.util.IabHelper;
import com.teldano.jote.util.IabResult;
import com.teldano.jote.util.Inventory;
import com.teldano.jote.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class iabWrapper 
{
	/**
	 * Created in the constructor and set to null by dispose, which also runs when setup fails;
	 * every Buy method and the activity-result hook dereference it.
	 */
	IabHelper mHelper;
	/**
	 * Filled by onServiceConnected and cleared by onServiceDisconnected; only JOTEPremium and
	 * RestoreTransaction read it, and they call it without a null check.
	 */
	public IInAppBillingService mService;
	String continuationToken;
	/**
	 * Set to true by the inventory query or by a premium purchase, and never set back to false in
	 * this class.
	 */
	boolean isPremium = false;
	/**
	 * Refilled from the billing bundle on each ownership check and cleared after the scan.
	 */
	ArrayList ownedSkus;
	
	/**
	 * Product ids passed to launchPurchaseFlow and compared with purchase.getSku(); the eight buy
	 * ids are consumed after purchase, while jotepremium is kept as a permanent ownership.
	 */
	static final String BuyAxM5000 = "buyaxm5000";
	static final String BuyAxM50000 = "buyaxm50000";
	static final String BuyAxM250000 = "buyaxm250000";
	static final String BuyAxM500000 = "buyaxm500000";
	static final String BuyGems5 = "buygems5";
	static final String BuyGems30 = "buygems30";
	static final String BuyGems70 = "buygems70";
	static final String BuyGems150 = "buygems150";
	static final String JOTEPremium = "jotepremium";

	// (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    
    /**
     * Runs once after setup to finish consumables that were bought but never consumed. The else-if
     * chain consumes only the first owned one in the listed order. For example, if both buyaxm5000
     * and buygems5 are owned, only buyaxm5000 is consumed now, and buygems5 waits for the next
     * inventory query. A failed query is ignored silently.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
	         public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	         {
	        
	            if (!result.isFailure()) 
	            {
	                            // does the user have the premium upgrade?
	                Purchase premiumPurchase = inventory.getPurchase(JOTEPremium);
	                if(premiumPurchase != null)
	                {
	                	isPremium = true;
	                }
		                             
	                 if (inventory.hasPurchase(BuyAxM5000))
	                 {
	                	mHelper.consumeAsync(inventory.getPurchase(BuyAxM5000), mConsumeFinishedListener);
	                }
	                else if (inventory.hasPurchase(BuyAxM50000))
	                {
		            	 mHelper.consumeAsync(inventory.getPurchase(BuyAxM50000), mConsumeFinishedListener);
		        	}
	                else if (inventory.hasPurchase(BuyAxM250000))
	                {
	                	 mHelper.consumeAsync(inventory.getPurchase(BuyAxM250000), mConsumeFinishedListener);
	                }
	                else if (inventory.hasPurchase(BuyAxM500000))
	                {
	                	 mHelper.consumeAsync(inventory.getPurchase(BuyAxM500000), mConsumeFinishedListener);
	                }
	                else if (inventory.hasPurchase(BuyGems5))
	                {
		            	 mHelper.consumeAsync(inventory.getPurchase(BuyGems5), mConsumeFinishedListener);
		        	}
	                else if (inventory.hasPurchase(BuyGems30))
	                {
		            	 mHelper.consumeAsync(inventory.getPurchase(BuyGems30), mConsumeFinishedListener);
		        	}
	                else if (inventory.hasPurchase(BuyGems70))
	                {
		            	 mHelper.consumeAsync(inventory.getPurchase(BuyGems70), mConsumeFinishedListener);
		        	}
	                else if (inventory.hasPurchase(BuyGems150))
	                {
		            	 mHelper.consumeAsync(inventory.getPurchase(BuyGems150), mConsumeFinishedListener);
		        	}
	       }
	         }
    };
    
    /**
     * Static, so it is shared by every instance. Buy methods set it after launching a flow, and
     * the purchase listener clears it. If a flow never reports back, it stays true and every Buy
     * call does nothing.
     */
    public static boolean purchaseInProgress = false;
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
	         // The flag is cleared before the result is checked, so a failed or cancelled purchase
	         // allows buying again. For a consumable, nothing is credited here; crediting waits
	         // for mConsumeFinishedListener after consumeAsync succeeds. The checks are separate
	         // ifs, but a SKU equals at most one constant, so at most one branch runs.
	         public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	         {
	             // the purchase flow is over, whatever its result
	             purchaseInProgress = false;
	       
	             if (!result.isFailure()) 
	             {
		            if (purchase.getSku().equals(BuyAxM5000))
		            {
		           	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		            }
		            if (purchase.getSku().equals(BuyAxM50000))
		            {
		           	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		            }
		            if (purchase.getSku().equals(BuyAxM250000))
		            {
		           	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		            }
		            if (purchase.getSku().equals(BuyAxM500000))
		            {
		           	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		            }
		          
		            if (purchase.getSku().equals(BuyGems5))
		            {
		           	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		            }
		            if (purchase.getSku().equals(BuyGems30))
		            {
		           	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		            }
		            if (purchase.getSku().equals(BuyGems70))
		            {
		           	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		            }
		            if (purchase.getSku().equals(BuyGems150))
		            {
		           	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		            }
		            // Premium is not consumed, so it stays owned and is what JOTEPremium and
		            // RestoreTransaction later find. The toast and the Unity unlock message are
		            // posted together to the UI thread.
		            if (purchase.getSku().equals(JOTEPremium))
		            {
		            	isPremium = true;
		            	mActivity.runOnUiThread(new Runnable() 
		            	{
		        			public void run() 
		        			{
		        				Toast.makeText(mActivity, "Full Version Unlocked!", Toast.LENGTH_LONG).show();
		        				UnityPlayer.UnitySendMessage("FileManager", "UpgradeToPremium", "hiee");
		        			}
		          	});
			           	
	             }
				}
	         }
	};
    

     // Called when consumption is complete

     IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
     {
       
	         // On success, each consumable posts two runnables in order: the matching Add call,
	         // then its toast. On failure nothing is credited and the purchase stays owned, so the
	         // inventory query in a later construction retries the consumption.
	         public void onConsumeFinished(Purchase purchase, IabResult result)
	         {


	        	if (result.isSuccess())
	        	{
		       
		        	if (purchase.getSku().equals(BuyAxM5000))
		        	{
		        		// Crediting waits until consumption has succeeded, so a purchase that
		        		// cannot be consumed is never credited.
		        		mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				AddAxm5000();
			    			}
			          	});
		        		
		        		mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				Toast.makeText(mActivity, "5000 Axiomoney Credited", Toast.LENGTH_LONG).show();
			    			}
			          	});
		            }
		            if (purchase.getSku().equals(BuyAxM50000))
		            {
		            	
		            	mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				AddAxm50000();
			    			}
			          	});
		            	
		           	    mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				Toast.makeText(mActivity, "50000 Axiomoney Credited", Toast.LENGTH_LONG).show();
			    			}
			          	});
		            }
		            if (purchase.getSku().equals(BuyAxM250000))
		            {
		           	    
		            	mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				AddAxm250000();
			    			}
			          	});
		            	
		            	
		            	mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				Toast.makeText(mActivity, "250000 Axiomoney Credited", Toast.LENGTH_LONG).show();
			    			}
			          	});
		            }
		            if (purchase.getSku().equals(BuyAxM500000))
		            {
		           	    mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				AddAxm500000();
			    			}
			          	});
		           	 mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				Toast.makeText(mActivity, "500000 Axiomoney Credited", Toast.LENGTH_LONG).show();
			    			}
			          	});
		            }
		         
		            if (purchase.getSku().equals(BuyGems5))
		            {
		           	    mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				AddGems5();
			    			}
			          	});
		           	    mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				Toast.makeText(mActivity, "5 Gems Added", Toast.LENGTH_LONG).show();
			    			}
			          	});
		            }
		            if (purchase.getSku().equals(BuyGems30))
		            {
		           	    mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				AddGems30();
			    			}
			          	});
		           	    mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				Toast.makeText(mActivity, "30 Gems Added", Toast.LENGTH_LONG).show();
			    			}
			          	});
		            }
		            if (purchase.getSku().equals(BuyGems70))
		            {
		           	    mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				AddGems70();
			    			}
			          	});
		           	    mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				Toast.makeText(mActivity, "70 Gems Added", Toast.LENGTH_LONG).show();
			    			}
			          	});
		            }
		            if (purchase.getSku().equals(BuyGems150))
		            {
		           	    mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				AddGems150();
			    			}
			          	});
		           	    mActivity.runOnUiThread(new Runnable() 
		            	{
			    			public void run() 
			    			{
			    				Toast.makeText(mActivity, "150 Gems Added", Toast.LENGTH_LONG).show();
			    			}
			          	});
		            }
		            	            
		            // Sent after every successful consumption whatever the SKU, even a SKU
		            // matching none of the branches. It is called directly rather than posted
		            // through runOnUiThread like the Add calls above.
		            UnityPlayer.UnitySendMessage("Main Camera", "UpdateCurrText", "asda");
	            	            
	            }

	        	            
	             
	         }
     };
	
    /**
     * Supplies the raw billing binder used by the two ownership checks; IabHelper keeps its own
     * connection separately.
     */
    ServiceConnection mServiceConn = new ServiceConnection() 
    {
        @Override
        public void onServiceDisconnected(ComponentName name) 
        {
            mService = null;
           
        }

        @Override
        public void onServiceConnected(ComponentName name,
           IBinder service) 
        {
            mService = IInAppBillingService.Stub.asInterface(service);
           
        }
    };


	/**
	 * Taken from UnityPlayer.currentActivity in the constructor; used for purchase flows, toasts
	 * and posting work to the UI thread.
	 */
	Activity mActivity ;
	
	/**
	 * The argument s is handed unchanged to IabHelper as its second constructor argument. The
	 * steps run in a fixed order: create the helper, start its asynchronous setup, register the
	 * result hook, then bind the service. Setup and binding both finish later through callbacks,
	 * so nothing here waits for them.
	 */
	public iabWrapper(String s)
	{
		mActivity = UnityPlayer.currentActivity;
		
		if(mHelper != null)
		{
			dispose();
		}
		
		
		mHelper = new IabHelper(mActivity, s);
		mHelper.enableDebugLogging(false);
		Log.i("@@@@@@@@@@@@@@@###########@@@@@@@@@@@@@@@@@", "constructor called" );
		
		// Setup completes asynchronously. Failure disposes the helper, and success triggers the
		// inventory query handled by mGotInventoryListener.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
	         public void onIabSetupFinished(IabResult result) 
	         {
	                     if (!result.isSuccess()) 
	                     {
	                         // Oh noes, there was a problem
	                    	 dispose();
	                    	 
	                     }
	                     else
	                     {
		                        	 mHelper.queryInventoryAsync(mGotInventoryListener);
		                        		 
	        		         }
	                    }
	         
	 		});
		              
	    // Activity result callback for our activity
		overrideActivity.registerOnActivityResultCBFunc
        (
        		new overrideActivity.cbEvent()
        		{
        			// Routes the game activity's results to the helper. Without this route the
        			// purchase flow never completes, mPurchaseFinishedListener never fires, and
        			// purchaseInProgress never clears. The return value tells the caller whether
        			// the helper handled the request code.
        			public boolean cbEvent(int requestCode,int resultCode,Intent data) 
		        	{
        				return mHelper.handleActivityResult(requestCode,resultCode,data);
        			}
        		}
		);
		
		
		 // The intent is limited to the com.android.vending package. mService stays null until
		 // onServiceConnected fires, so the ownership checks must not run before then.
		 mActivity.bindService(
                 new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn,
                 Context.BIND_AUTO_CREATE);


	}
	
	/**
	 * Releases the helper and drops the reference; a second call finds null and does nothing.
	 */
	public void dispose() 
	{
		if (mHelper != null) 
			mHelper.dispose();
		   
		mHelper = null;
		
		
	}
	
	 /**
	  * Each Add method sends the amount as a string to the Unity object "Main Camera", using a
	  * method name that mirrors its own.
	  */
	 public void AddAxm5000()
	 {
		 UnityPlayer.UnitySendMessage("Main Camera", "AddAxm5000", "5000");
	 }
	 
	 public void AddAxm50000()
	 {
	  UnityPlayer.UnitySendMessage("Main Camera", "AddAxm50000", "50000");
	 }
	 public void AddAxm250000()
	 {
	  UnityPlayer.UnitySendMessage("Main Camera", "AddAxm250000", "250000");
	 }
	 public void AddAxm500000()
	 {
	  UnityPlayer.UnitySendMessage("Main Camera", "AddAxm500000", "500000");
	 }
	 public void AddGems5()
	 {
	  UnityPlayer.UnitySendMessage("Main Camera", "AddGems5", "5");
	 }
	 public void AddGems30()
	 {
	  UnityPlayer.UnitySendMessage("Main Camera", "AddGems30", "30");
	 }
	 public void AddGems70()
	 {
	  UnityPlayer.UnitySendMessage("Main Camera", "AddGems70", "70");
	 }
	 public void AddGems150()
	 {
	  UnityPlayer.UnitySendMessage("Main Camera", "AddGems150", "150");
	 }
	 
	 /**
	  * Each Buy method launches the flow only when no other flow is open; a repeat call during a
	  * flow is ignored without feedback. The flag is set after launchPurchaseFlow returns.
	  */
	 public void BuyAxM5000()
	 {
		 if(!purchaseInProgress)
	     {	
			mHelper.launchPurchaseFlow(mActivity, BuyAxM5000 , RC_REQUEST, mPurchaseFinishedListener);
			purchaseInProgress = true;
	     }
	 }
	 public void BuyAxM50000()
	 {
		 if(!purchaseInProgress)
	     {	
			mHelper.launchPurchaseFlow(mActivity, BuyAxM50000, RC_REQUEST, mPurchaseFinishedListener);
			purchaseInProgress = true;
	     }
	 } 
	 public void BuyAxM250000()
	 {
		 if(!purchaseInProgress)
	     {	
			mHelper.launchPurchaseFlow(mActivity, BuyAxM250000, RC_REQUEST, mPurchaseFinishedListener);
			purchaseInProgress = true;
	     }
	 }    
	 public void BuyAxM500000()
	 {
		 if(!purchaseInProgress)
	     {	
			mHelper.launchPurchaseFlow(mActivity, BuyAxM500000, RC_REQUEST, mPurchaseFinishedListener);
			purchaseInProgress = true;
	     }
	 }
	 
	 public void BuyGems5()
	 {
		 if(!purchaseInProgress)
	     {
		 mHelper.launchPurchaseFlow(mActivity, BuyGems5, RC_REQUEST, mPurchaseFinishedListener);
		 purchaseInProgress = true;
	     }
	} 
	 public void BuyGems30()
	 {
		 if(!purchaseInProgress)
	     {
		 mHelper.launchPurchaseFlow(mActivity, BuyGems30, RC_REQUEST, mPurchaseFinishedListener);
		 purchaseInProgress = true;
	     }
	}   
	 public void BuyGems70()
	 {
		 if(!purchaseInProgress)
	     {
		 mHelper.launchPurchaseFlow(mActivity, BuyGems70, RC_REQUEST, mPurchaseFinishedListener);
		 purchaseInProgress = true;
	     }
	}    
	 public void BuyGems150()
	 {
		 if(!purchaseInProgress)
	     {
		 mHelper.launchPurchaseFlow(mActivity, BuyGems150, RC_REQUEST, mPurchaseFinishedListener);
		 purchaseInProgress = true;
	     }
	}    
	 
	 /**
	  * Checks ownership before buying, so an owner is not sent through a second purchase. The
	  * whole check runs on the UI thread. Response code 0 means success, and the owned list is
	  * then scanned for jotepremium. For example, an owned list of buygems5 and jotepremium shows
	  * the "already unlocked" toast and launches nothing. Any non-zero code leaves Purchased false
	  * and goes on to the purchase flow.
	  */
	 public void JOTEPremium()
	 {
			 mActivity.runOnUiThread(new Runnable()
             {
                 public void run()
                 {
                		 Bundle ownedItems = null;
         				try 
         				{
         					// Uses billing API version 3 with type "inapp" and a null continuation
         					// token, so only the first page of owned items is returned and
         					// scanned.
         					ownedItems = mService.getPurchases(3, "com.teldano.jote", "inapp",null);
         				}
         				catch (RemoteException e) 
         				{
         					e.printStackTrace();
         				}
         				
         				
         				boolean Purchased = false;
         				int response = ownedItems.getInt("RESPONSE_CODE");
         				if (response == 0) 
         				{
         				   ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
         				   Log.i("ItemNamelist$$$$$$$$$$$$$$$$$", ownedSkus.toString());
         	
         				   for (int i = 0; i < ownedSkus.size(); ++i) 
         				   {
         				      // Compares against the literal id rather than the JOTEPremium
         				      // constant; both must stay equal for this check to match.
         				      if (ownedSkus.get(i).equals("jotepremium"))
         				      {
         				    	  Purchased = true;
         				    	 Log.i("ItemName$$$$$$$$$$$$$$$$$", ownedSkus.get(i).toString());
         				      }
         				      
         				   }
         				   ownedSkus.clear();
         				}
         				
         				if(Purchased)
         				{
         					Toast.makeText(mActivity, "Full Version is already unlocked.", Toast.LENGTH_LONG).show();
         				}
         				else if(!purchaseInProgress)
	    	        	{
         					mHelper.launchPurchaseFlow(mActivity, JOTEPremium, RC_REQUEST, mPurchaseFinishedListener);
         					purchaseInProgress = true;
	    	        	}
         			}
           });
	}
	 
	/**
	 * Repeats the same ownership query as JOTEPremium but only reports the result. Consumed items
	 * no longer appear as owned, so only the premium unlock can be restored. Success shows a toast
	 * and tells Unity's FileManager to finish the restore. Any other outcome, including a non-zero
	 * response code, shows the failure toast only.
	 */
	public void RestoreTransaction()
	{
   		   UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    	   {
            public void run()
            {
            	
            	Bundle ownedItems = null;
				try 
				{
					ownedItems = mService.getPurchases(3, "com.teldano.jote", "inapp",null);
				}
				catch (RemoteException e) 
				{
					e.printStackTrace();
				}
				
				boolean Restore = false;
				
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) 
				{
				   ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				   Log.i("ItemNamelist$$$$$$$$$$$$$$$$$", ownedSkus.toString());
	
				   for (int i = 0; i < ownedSkus.size(); ++i) 
				   {
				      // Restore becomes true as soon as jotepremium appears anywhere in the first
				      // page; other owned ids are ignored.
				      if (ownedSkus.get(i).equals("jotepremium"))
				      {
				    	  Restore = true;
				      }
				      
				   }
				   
				   ownedSkus.clear();
				}
				if(Restore)
				{
					Toast.makeText(mActivity, "Successfully Restored", Toast.LENGTH_LONG).show();
					UnityPlayer.UnitySendMessage("FileManager", "FinishRestore", "true");
				}
				else
				{
					Toast.makeText(mActivity, "Restore Failed", Toast.LENGTH_LONG).show();
				}
			}
          });
	}

}
