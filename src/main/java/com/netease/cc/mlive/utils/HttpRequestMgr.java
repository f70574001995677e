/*
 * Runs HTTP GET, form POST and multipart upload requests with Apache HttpClient, either on the
 * caller's thread through the do* methods or queued for background workers. Start creates the
 * single instance and Release tears it down; getInstance returns null outside that span. A queued
 * request is a pooled HttpRequestModel taken under modelLocker, appended to requestModels under
 * locker, and taken oldest first by a RequestThread that waits on locker while idle. The worker
 * runs the matching do* method, passes the result to the callback on its own thread, then returns
 * the model to the pool.
 */
package com.netease.cc.mlive.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpRequestMgr {
    /**
     * Set by Start and cleared by Release, both while holding locker.
     */
    private static HttpRequestMgr _instance = null;
    /**
     * Guards requestModels and mThreadPools, and is also the monitor that idle workers wait on and
     * producers notify.
     */
    private static final Object locker = new Object();
    /**
     * Guards only availableModels and usedModels, so taking a model never waits on the queue lock.
     */
    private static final Object modelLocker = new Object();
    /**
     * Static and shared across instances; Release clears it, Start sets it again, and addRequest
     * drops requests while it is false.
     */
    private static boolean isWork = true;
    private List<RequestThread> mThreadPools = new ArrayList<>();
    private List<HttpRequestModel> requestModels = new ArrayList<>();
    /**
     * availableModels holds finished models ready for reuse; usedModels holds those handed out and
     * not yet finished.
     */
    private List<HttpRequestModel> availableModels = new ArrayList<>();
    private List<HttpRequestModel> usedModels = new ArrayList<>();


    private HttpRequestMgr() {
    }

    public static HttpRequestMgr getInstance() {
        return _instance;
    }

    /**
     * Calling it again keeps the existing instance and only sets isWork again.
     */
    public static void Start() {
        synchronized (locker) {
            isWork = true;
            if (_instance == null) {
                _instance = new HttpRequestMgr();
            }
        }
    }

    /**
     * Queues the request and returns null at once; the response, with code -1 or -2 on failure,
     * reaches callback on a worker thread, and a null callback discards it.
     */
    public  HttpResponseData httpGet(String url, HttpRequestModel.Callback callback) {
        HttpRequestModel requestModel = getAvailableModel();
        requestModel.type = HttpRequestModel.HTTP_TYPE.GET;
        requestModel.url = url;
        requestModel.parms = null;
        requestModel.callback = callback;
        addRequest(requestModel);

        return null;
    }

    /**
     * Like httpGet but queued as a form POST; parms is the flat name/value array that doHttpPost
     * expects.
     */
    public  HttpResponseData httpPost(String url, String[] parms, HttpRequestModel.Callback callback) {
        HttpRequestModel requestModel = getAvailableModel();
        requestModel.type = HttpRequestModel.HTTP_TYPE.POST;
        requestModel.url = url;
        requestModel.parms = parms;
        requestModel.callback = callback;
        addRequest(requestModel);

        return null;
    }

    /**
     * Queued with no callback, so the outcome is only logged by doUploadImage.
     */
    public  void uploadImage(String url, File imgFile, int eid, int uid) {
        HttpRequestModel requestModel = getAvailableModel();
        requestModel.type = HttpRequestModel.HTTP_TYPE.UPLOAD_FILE;
        requestModel.url = url;
        requestModel.parms = null;
        requestModel.callback = null;
        requestModel.imageFile = imgFile;
        requestModel.eid = eid;
        requestModel.uid = uid;
        addRequest(requestModel);
    }

    /**
     * While released, the request is dropped without any log and its callback never runs.
     */
    public void addRequest(HttpRequestModel model) {
        synchronized (locker) {
            if (isWork) {
                // Runs under locker and before the add, so the queue size it checks does not count
                // this request.
                checkThreadPools();
                requestModels.add(model);
                // Wakes every waiting worker; those that find the queue empty again go back to
                // waiting.
                locker.notifyAll();
            }
        }
    }

    private void checkThreadPools() {
        // Starts one thread when the list is empty and grows to at most three: with one thread and
        // four queued requests, the fifth add creates a second. Threads leave the list only in
        // doRelease.
        if (mThreadPools.isEmpty() || (mThreadPools.size() < 3 && requestModels.size() > 3)) {
            RequestThread t = new RequestThread(this);
            LogUtil.LOGI("[http] new Thread");
            t.start();
            mThreadPools.add(t);
        }
    }

    /**
     * Reuses the oldest finished model if there is one, else allocates; either way it sits in
     * usedModels until httpRequestModelFinished moves it back. Reused models keep the fields of
     * their last request, so callers set every field their request type reads.
     */
    private  HttpRequestModel getAvailableModel() {
        synchronized (modelLocker) {
            HttpRequestModel model = null;
            if (availableModels.isEmpty()) {
                model = new HttpRequestModel();
            } else {
                model = availableModels.remove(0);
            }

            usedModels.add(model);

            return model;
        }
    }

    private  void httpRequestModelFinished(final HttpRequestModel model) {
        synchronized (modelLocker) {
            usedModels.remove(model);
            availableModels.add(model);
        }
    }

    /**
     * Takes the head of the queue, or null when it is empty; it never waits, so the caller handles
     * null.
     */
    private  HttpRequestModel getNextRequest() {
        HttpRequestModel request = null;
        synchronized (locker) {
            if (!requestModels.isEmpty()) {
                request = requestModels.remove(0);
            }
        }
        return request;
    }

    /**
     * Trims the URL and percent-encodes only spaces and square brackets: " a b[1] " becomes
     * "a%20b%5B1%5D". On a null URL the exception is printed and null is returned.
     */
    private String convertURL(String url) {
        String urlstr = null;

        try {
            urlstr = url.trim();

            urlstr = urlstr.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return urlstr;
    }

    /**
     * Synchronous GET with 5000 ms connect and read timeouts. httpCode ends as the server's
     * status, -2 on a connect timeout, and otherwise stays -1; httpResult is set only for status
     * 200.
     */
    public HttpResponseData doHttpGet(String rawUrl) {
        HttpResponseData responseData = new HttpResponseData();
        HttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);

        try {
            String url = convertURL(rawUrl);
            HttpGet httpget = new HttpGet(url);

            HttpResponse response = httpclient.execute(httpget);
            readResponse(response, responseData);
        } catch (ConnectTimeoutException e) {
            responseData.setResultCode(-2);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            responseData.setResultCode(-1);
            e.printStackTrace();
        } catch (Exception e) {
            // Other failures keep whatever readResponse already stored, or -1 if it never ran.
            e.printStackTrace();
        }
        return responseData;
    }

    /**
     * http网络：post调用
     *
     */
    public HttpResponseData doHttpPost(String url, String[] parms) {
        HttpResponseData responseData = new HttpResponseData();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // parms alternates names and values, so {"a", "1", "b", "2"} sends a=1 and b=2; a null,
        // empty or odd-length array sends an empty form.
        if (parms != null && parms.length > 0 && parms.length % 2 == 0) {
            for (int i = 0; i < parms.length; i += 2) {
                String name = parms[i];
                String value = parms[i + 1];

                NameValuePair nvp = new BasicNameValuePair(name, value);
                params.add(nvp);
            }
        }

        HttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);

        try {
            HttpPost request = new HttpPost(convertURL(url));
            request.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response = httpclient.execute(request);
            readResponse(response, responseData);
        } catch (ConnectTimeoutException e) {
            responseData.setResultCode(-2);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            responseData.setResultCode(-1);
        } catch (ClientProtocolException e) {
            responseData.setResultCode(-1);
        } catch (IOException e) {
            // Runtime exceptions are not caught here and reach the caller; for queued requests the
            // worker catches them.
            responseData.setResultCode(-1);
        }

        return responseData;
    }

    /**
     * Posts imgFile as part "file" along with a text part "auth" of the form eid-uid, so eid 12
     * and uid 34 give "12-34". Status and body are only logged, and every exception is printed and
     * swallowed.
     */
    public void doUploadImage(String url, File imgFile, int eid, int uid) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();
            HttpPost httpPost = new HttpPost(url);
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntity.addPart("auth", new StringBody(eid + "-" + uid, Charset.forName("utf-8")));
            FileBody fileBody = new FileBody(imgFile);
            multipartEntity.addPart("file", fileBody);
            httpPost.setEntity(multipartEntity);
            HttpResponse response = httpClient.execute(httpPost, localContext);
            HttpResponseData responseData = new HttpResponseData();
            readResponse(response, responseData);
            LogUtil.LOGI("CCVideo", "upload cover url=" + url + " status=" + responseData.httpCode + " result=" + responseData.httpResult);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the status code first, so a failure while reading the body leaves the code with no
     * result. For status 200 the body lines are joined without line breaks, so "a\nb" becomes
     * "ab"; a null response changes nothing.
     */
    private void readResponse(HttpResponse response, HttpResponseData responseData) {
        if (response != null) {
            int code = 0;
            try {
                code = response.getStatusLine().getStatusCode();

                responseData.setResultCode(code);
                if (code == HttpStatus.SC_OK) {
                    StringBuffer sb = new StringBuffer();

                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    // Decodes with the platform default charset.
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    try {
                        String readLine = null;
                        while ((readLine = br.readLine()) != null) {
                            sb.append(readLine);
                        }
                    } finally {
                        br.close();
                    }

                    String result = sb.toString();
                    responseData.setResult(result);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so it reaches the manager only through the weak reference, which run reads once at
     * start.
     */
    public static class RequestThread extends Thread {
        private WeakReference<HttpRequestMgr> mgrWeakReference;

        public RequestThread(HttpRequestMgr mgr) {
            super();
            mgrWeakReference = new WeakReference<HttpRequestMgr>(mgr);
        }

        @Override
        public void run() {
            HttpRequestMgr requestMgr = mgrWeakReference.get();
            // Loops until the manager is released or replaced, which isWork() reports.
            while (((requestMgr != null) && (requestMgr.isWork()))) {
                try {
                    HttpRequestModel model = requestMgr.getNextRequest();
                    if (model == null) {
                        synchronized (locker) {
                            // Checked again under locker: a request queued or a Release made since
                            // getNextRequest has already notified, and would not wake this wait.
                            if (requestMgr.isWork() && requestMgr.requestModels.isEmpty()) {
                                LogUtil.LOGI("[http] enter wait");
                                // Woken by notifyAll from addRequest or doRelease; the loop then
                                // checks isWork() and the queue again.
                                locker.wait();
                            }
                        }
                    } else {
                        LogUtil.LOGI("[http] i get task!!!");
                        // Stays null for UPLOAD_FILE, whose model carries no callback.
                        HttpResponseData responseData = null;
                        if (model.type == HttpRequestModel.HTTP_TYPE.GET) {
                            responseData = requestMgr.doHttpGet(model.url);
                        } else if (model.type == HttpRequestModel.HTTP_TYPE.POST) {
                            responseData = requestMgr.doHttpPost(model.url, model.parms);
                        } else if (model.type == HttpRequestModel.HTTP_TYPE.UPLOAD_FILE) {
                            requestMgr.doUploadImage(model.url, model.imageFile, model.eid, model.uid);
                        }

                        if (model.callback != null) {
                            model.callback.callback(responseData);
                        }

                        // Given back only after the callback returns, so the model is not reused
                        // while its request is still being handled.
                        requestMgr.httpRequestModelFinished(model);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    // A failing request or callback must not end this thread, which stays in the pool.
                    e.printStackTrace();
                }
            }

            LogUtil.LOGI("[http] thread exit");
        }
    }

    /**
     * Drops queued requests without running their callbacks and forgets the threads; notifyAll
     * wakes idle workers, which then find isWork() false and exit. Requests already running
     * finish, and their models go back into the cleared availableModels.
     */
    private void doRelease() {
        synchronized (locker) {
            LogUtil.LOGI("[http] threads:" + mThreadPools.size() + " requestModels:" + requestModels.size());
            requestModels.clear();
            mThreadPools.clear();
            locker.notifyAll();
        }

        synchronized (modelLocker) {
            LogUtil.LOGI("[http] available:" + availableModels.size() + " used:" +usedModels.size());
            availableModels.clear();
            usedModels.clear();
        }
    }

    /**
     * Clears the flag before doRelease, so isWork() is already false when the workers wake from
     * notifyAll.
     */
    public static void Release() {
        synchronized (locker) {
            isWork = false;
            if (_instance != null) {
                _instance.doRelease();
                _instance = null;
            }
        }
    }

    /**
     * isWork() keeps a worker's loop running only while the static flag is set and this object is
     * still the current instance.
     */
    boolean isWork() {
        // A released instance stays out of work even after Start makes a new one.
        return isWork && _instance == this;
    }
}
