/*
 * Sends crash reports collected by ACRA to a fixed endpoint as a small JSON object. send builds
 * the object from device and app metadata plus the stack trace, encodes it as UTF-8 and posts it
 * with a blocking client. The request has therefore finished or timed out when send returns. Every
 * failure is logged when Config.IDBG is set and then swallowed, so ACRA never receives a
 * ReportSenderException from here.
 */
package com.torrobex.sdk.core;

import android.content.Context;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.MetadataHelper;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class CrashReportSender implements ReportSender {

    private Context mContext = null;

    public CrashReportSender(Context ctx) {
        mContext = ctx;
    }

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        if(Config.IDBG) L.w("Sending crash report");

        // create post data
        JSONObject data = createCrashLog(report);
        if(Config.IDBG) L.w("%s", data.toString());
        StringEntity entity;
        try {
            // Every Java platform must support UTF-8, so the catch below is not expected to run.
            entity = new StringEntity(data.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if(Config.IDBG) L.e(e);
            return;
        }

        try {
            // send report, do not care the response
            SyncHttpClient client = new SyncHttpClient();
            HttpHandler handler = new HttpHandler();
            client.setTimeout(5 * 1000);
            client.post(mContext, Config.CRASH_REPORT_API, entity, "application/json", handler);
        } catch(Exception e) {
            if(Config.IDBG) L.e(e);
        }
    }

    /**
     * All puts run in order inside one try, so a failure at one field keeps the fields before it,
     * drops the rest, and still returns the partial object. org.json removes the key when put is
     * given a null value, so a null stack trace or metadata value leaves that key out.
     */
    private JSONObject createCrashLog(CrashReportData report) {
        JSONObject data = new JSONObject();

        try {
            data.put("ot", 0);
            data.put("mf", MetadataHelper.GetDeviceManufacturer());
            data.put("dm", MetadataHelper.GetDeviceModel());
            data.put("ov", MetadataHelper.GetOSVersion());
            data.put("av", MetadataHelper.GetAppVersionName(mContext));
            data.put("sv", MetadataHelper.GetSDKVersion());
            data.put("crystal_id", MetadataHelper.getCrystalId(mContext));
            data.put("description", report.get(ReportField.STACK_TRACE));
        } catch(Exception e) {
            if(Config.IDBG) L.e(e);
        }

        return data;
    }

    /**
     * Only logs the outcome; the response body is not used.
     */
    class HttpHandler extends TextHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            if(Config.IDBG) L.v("Report crash report success");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if(Config.IDBG) L.v("Report crash report failure");
        }

        /**
         * Upload progress is ignored.
         */
        @Override
        public void onProgress(int bytesWritten, int totalSize) {}
    }
}
