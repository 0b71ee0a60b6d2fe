/*
 * Application class that starts ACRA crash reporting when the process starts; the annotation sets
 * where reports are sent and limits them to version, Android version, phone model, build and stack
 * trace fields.
 */
package com.alnorex.ezmeetup;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", 
				formUri = "https://crash-reports.example/report/trial.php", 
				formUriBasicAuthLogin = "YOUR_REPORT_LOGIN",
				formUriBasicAuthPassword = "YOUR_REPORT_PASSWORD",
				customReportContent = {
					ReportField.APP_VERSION_CODE, 
					ReportField.APP_VERSION_NAME,
					ReportField.ANDROID_VERSION, 
					ReportField.PHONE_MODEL, 
					ReportField.BUILD, 
				ReportField.STACK_TRACE, 
		}
		)
public class AmsipApplication extends Application {
	
	@Override
	public void onCreate() {
		 
		// A failure to start reporting is ignored, so the app still starts, only without crash
		// reports.
		try{
			// The following line triggers the initialization of ACRA
			ACRA.init(this);
		}
		catch(Exception e) {
		}
		super.onCreate();
	}

}
