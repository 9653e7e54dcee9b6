/*
 * Follows the device position from the GPS and network providers and saves GGA NMEA sentences to a
 * daily file. startGetLocation registers the two LocInfoListeners (index 0 GPS, index 1 network)
 * and the NMEA listener, and stopGetLocation removes them. Both listeners write into the shared
 * dbLat, dbLng and mLocInfoDetail. getLocationInfo returns that text only while at least one
 * listener counts as valid. NMEA lines are written on a new thread, and savingNmea drops incoming
 * sentences while a write is still running.
 */
package com.android.dbgPsService;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class dbgLocationInfo {
    private Context mContext=null;
    private LocationManager mLocMgr = null;
	/**
	 * Holds the text for the latest non-zero fix from either provider. It stays null until the
	 * first such fix, so getLocationInfo can return null while a listener counts as valid.
	 */
	private String mLocInfoDetail=null;
    private boolean isStartGPS = false;
	
	public double dbLat;
	public double dbLng;
	
	public dbgLocationInfo(Context context) {
		mContext = context;
		if(mContext!=null){
			mLocMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			// saveCard is set only when there is a context. Without one mLocMgr is also null, so
			// startGetLocation registers nothing and no NMEA save can happen.
			saveCard = new StoreResultToSdCard();
		}
	}
	
	/**
	 * Volatile because the writer thread clears it while the NMEA callback reads it. It is set
	 * before the thread starts, so a sentence that arrives during a write is skipped instead of
	 * starting a second append to the same file.
	 */
	volatile boolean savingNmea = false;
    private void saveNmeaData(final String data, final String filename  ) {
    	savingNmea = true;
    	Thread t = new Thread(new Runnable() {
    		public void run() {
    			saveCard.saveData(data, filename, true ) ;
    			savingNmea = false;
    		}
    	});
    	t.start();
    }
    
	//listener for Location
	private class LocInfoListener implements LocationListener{ 
		Location mLastLocation;
        boolean mValid=false;
        String mProvider;

        public LocInfoListener(String provider) {
            mProvider = provider;
            mLastLocation = new Location(mProvider);
        }

        @Override
		public void onLocationChanged(Location newLocation) {
			// This should be current location. 
			if(newLocation.getLatitude()==0.0 && newLocation.getLongitude()==0.0) {
				Log.e("dbgService","Location info is invalid... ");
			} else {
                if(newLocation !=null){
                	if(newLocation.getLatitude() !=0.0 && newLocation.getLongitude() !=0.0)
	                {
						long time  = System.currentTimeMillis();
						SimpleDateFormat dayTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String strTime = dayTime.format(new Date(time));				
						Log.e("dbgService","time:"+strTime+"GPS Lat:("+String.valueOf(newLocation.getLatitude())+")"+
								"  Lng:("+String.valueOf(newLocation.getLongitude())+")");
						dbLat = newLocation.getLatitude();
						dbLng = newLocation.getLongitude();
						mLocInfoDetail= " GPS:[" + strTime+" (" + String.valueOf(newLocation.getLatitude()) + " , "
						+ String.valueOf(newLocation.getLongitude()) + ")"+ "]";
	                }else {
	                	Log.e("dbgService","Not available");
	                }
                }
                mLastLocation.set(newLocation);
			}
		}
      
    	@Override
        public void onProviderEnabled(String provider) {
    		Log.e("dbgService","Enabled provider:"+provider);
    		mValid = true;
        }
    	
		@Override
        public void onProviderDisabled(String provider) {
			Log.e("dbgService","Disabled provider:"+provider);
			mValid = false;
        }
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Any status other than AVAILABLE marks this provider invalid until a later callback
			// or setValidStatus changes it.
			mValid = ( status == LocationProvider.AVAILABLE);
            Log.e("dbgService", "valid:" + mValid + " provider:" + provider + " status:" + status);
        }
        
		/**
		 * Returns the empty starting Location if no fix has arrived yet but the listener is marked
		 * valid.
		 */
		public Location current() {
			return ( mValid ? mLastLocation : null);
		}
		
		public void setValidStatus(boolean valid){
			mValid = valid;
		}
        
	} //LocInfoListener
	
	//Listener Array
    public LocInfoListener[] mLocListeners = new LocInfoListener[]{
            new LocInfoListener(LocationManager.GPS_PROVIDER),
            new LocInfoListener(LocationManager.NETWORK_PROVIDER)
    };

    StoreResultToSdCard saveCard; 
    
    OnNmeaMessageListener m_nmea_listener = new OnNmeaMessageListener() {
        public void onNmeaMessage(String nmea, long timestamp) {
            if(nmea!=null){
            	if(savingNmea)
            		Log.e("dbgService", "nmea data ...... saving.........!!!!");
            	else 
            		 if( nmea.startsWith("$GPGGA")   ){
            			 SimpleDateFormat dayTime = new SimpleDateFormat("yyyy-MM-dd");
            			 String strTime = dayTime.format(new Date(System.currentTimeMillis()));
            			 if(nmea.indexOf(",,,") <0) 
            				 saveNmeaData(nmea, strTime+"_nmea.txt"); 
            		 }
            }
        }
    };

    public void startGetLocation() {
    	if(mLocMgr != null){
            try {
                // Updates are asked for at most every 1000 ms, with no minimum distance. The
                // listener is marked valid as soon as the request succeeds, before any fix. Each
                // provider has its own try, so a failure on one still leaves the other registered.
                mLocMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0.0f, mLocListeners[1]);
                mLocListeners[1].setValidStatus(true);
            } catch (SecurityException ex) {
                Log.e("dbgService", "SecurityException " + ex.getMessage());
            } catch (IllegalArgumentException ex) {
                Log.e("dbgService", "provider does not exist " + ex.getMessage());
            }

            try {
                mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.0f, mLocListeners[0]);
                mLocListeners[0].setValidStatus(true);
            } catch (SecurityException ex) {
                Log.e("dbgService", "SecurityException " + ex.getMessage());
            } catch (IllegalArgumentException ex) {
                Log.e("dbgService", "provider does not exist " + ex.getMessage());
            }

            mLocMgr.addNmeaListener(m_nmea_listener);
            
            //location updates have been started
            isStartGPS = true;	
    	} 
    }

    public void stopGetLocation() {
    	if(mLocMgr != null ){
			for (int i = 0; i < mLocListeners.length; i++) {
                // Each listener is marked invalid before removal, and any error from removeUpdates
                // is ignored so the loop still reaches the other listener.
                mLocListeners[i].setValidStatus(false);
                try {
                    mLocMgr.removeUpdates(mLocListeners[i]);
                }catch(Exception ex) {}
            }
            mLocMgr.removeNmeaListener(m_nmea_listener);
    	}
    	
        // Cleared even when there is no LocationManager.
        isStartGPS = false;
    }

    public boolean isStartGetLocation(){
    	return isStartGPS;
    }
    
	//check current status to obtain real-time valued before getting the real-time location information.  
	public boolean isValidLocListener(){
		boolean valid = false; 
		for (int i = 0; i < mLocListeners.length; i++) {
            if(mLocListeners[i].current()!=null){
		    	valid = true;
		    	break;
		    }
        }
		return valid;
	}
	
	public String getLocationInfo(){
		return isValidLocListener() ? mLocInfoDetail : "GPS: [invalid status]";
	}
}
