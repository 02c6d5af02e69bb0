/*
 * Sends HTTP requests through a Volley queue to paths joined onto a base URL. It supports GET,
 * HEAD, DELETE, JSON, multipart, XML and binary bodies, and shows or hides a shared loader around
 * each call. Asynchronous methods build a request with zero retries and no caching, queue it, and
 * send failures through RequestError, which reads a custom message and code from the response
 * headers. When that code marks an expired session and checkLoginExpire is set, the call is
 * wrapped in a QueryAction, parked by addToQueue and replayed once with checkLoginExpire false.
 * Synchronous methods block on a RequestFuture and retry themselves the same way. createInstance
 * must run first, otherwise getInstance and getResourceInstance return null.
 */
package com.norlavio.request;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.norlavio.R;
import com.norlavio.common.Constants;
import com.norlavio.core.AppContext;
import com.norlavio.lib.UIUtils;
import com.norlavio.lib.UrlUtils;
import com.norlavio.managers.LoginManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Each object owns its own queue, base URL and set of parked actions. So the two static instances
 * and every isolated instance never cancel or replay one another's requests.
 */
public class RequestManager {
    /**
     * Response header names that carry the server's error text and error code. Both RequestError
     * and processException read them from the failed response.
     */
    public static final String CUSTOM_ERROR_MESSAGE = "CustomErrorMessage";
    public static final String CUSTOM_ERROR_CODE = "CustomErrorCode";


    /**
     * 60 seconds, so 60000 ms. Every request here gets zero retries, so this first timeout is the
     * whole time budget for GET, DELETE, XML, multipart and string-body JSON calls.
     */
    static final int MY_SOCKET_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(60);
    /**
     * 300 seconds, so 300000 ms. Only the JSONObject variant of postJSON and queryBinaryData use
     * it.
     */
    private static final int MY_SOCKET_TIMEOUT_MS_POST = (int) TimeUnit.SECONDS.toMillis(300);
    /**
     * Both shared instances are written once by createInstance and stay null until it runs.
     */
    private static RequestManager mInstance = null;
    private static RequestManager mResourceInstance = null;
    /**
     * Holds the calls that failed with the session-expired code and wait to be replayed. Every
     * read or write locks on the set itself.
     */
    private final Set<QueryAction> currentQueries;
    boolean in_refreshLoginAndContinueQueries = false;
    /**
     * The toast now on screen. showToast_ cancels it before making the next one, so error messages
     * replace each other instead of piling up.
     */
    private Toast _toast;
    /**
     * Also gives the current Activity to the toast code.
     */
    private AppContext mContext;
    /**
     * May be null; each use checks it first.
     */
    private RequestFailActions mRequestFailActions;
    protected RequestQueue mRequestQueue;
    /**
     * Base that every relative url is joined onto through UrlUtils.appendToBaseURL.
     */
    private String _base_URL;
    boolean in_refreshLoginSync = false;

    @SuppressWarnings("ConstantConditions")
    private RequestManager(Context context, RequestFailActions requestFailActions, String baseURL) {
        // Keeping the application context, not the caller's Activity, lets the instance outlive
        // screens. The cast throws ClassCastException unless the application class is AppContext.
        mContext = (AppContext) context.getApplicationContext();
        // Each constructor call makes a separate queue with its own worker threads.
        mRequestQueue = Volley.newRequestQueue(mContext);
        _base_URL = baseURL;
        currentQueries = new HashSet<>();
        mRequestFailActions = requestFailActions;
        // An empty toast, so that the first showToast_ call has something to cancel.
        _toast = new Toast(mContext);
    }


    /**
     * Only the first call has any effect: it creates the shared instance and the resource
     * instance, each with its own request queue. Later calls keep them and ignore the arguments
     * passed.
     */
    static public void createInstance(final Context context, RequestFailActions requestFailActions) {
        if (mInstance == null) {
            mInstance = new RequestManager(context, requestFailActions);
            mResourceInstance = new RequestManager(context, requestFailActions);
        }
    }

    /**
     * Returns a new instance that talks to another base URL. It is not stored, so the caller owns
     * it and must keep the reference.
     */
    static public RequestManager createIsolatedInstance(Context context, RequestFailActions requestFailActions, String baseURL) {
        return new RequestManager(context, requestFailActions, baseURL);
    }

    /**
     * Returns null until createInstance has run.
     */
    public synchronized static RequestManager getInstance() {

        return mInstance;
    }

    public synchronized static RequestManager getResourceInstance() {

        return mResourceInstance;
    }

    private RequestManager(Context context, RequestFailActions requestFailActions) {
        // The shared instances take their base URL from the service_url string resource.
        this(context, requestFailActions, context.getResources().getString(R.string.service_url));
    }

    public void cancelAll() {
        // A filter that accepts every request cancels everything still in this queue. Volley then
        // drops their results, so no listener fires for them.
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    public void cancelAll(final VolleyError error) {
        // Each request gets the error on its error listener before it is cancelled. Its caller
        // therefore sees a failure instead of never hearing back.
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                request.deliverError(error);
                return true;
            }
        });
    }

    public JSONObject postJSONSync(final Context context, final String url, Object dataObject) {
        // Defaults checkLoginExpire to true, so an expired session gets one replay.
        return this.postJSONSync(context, url, dataObject, true);
    }

    /**
     * Blocks until the response comes or fails and returns null on any failure. Volley hands
     * results to the main thread, so calling this on the main thread would wait forever on
     * future.get().
     */
    public JSONObject postJSONSync(final Context context, final String url, Object dataObject, final boolean checkLoginExpire) {
        JSONObject data = null;
        try {
            final String furl = UrlUtils.appendToBaseURL(_base_URL, url);


            Gson gson = new Gson();
            // Gson turns the object into text and JSONObject parses it back. A value that is not a
            // JSON object, such as a list or null, makes the JSONObject constructor throw, and the
            // catch below handles it.
            String value = gson.toJson(dataObject);
            final JSONObject jsonData = new JSONObject(value);

            // The future acts as both listener and error listener. get() rethrows a Volley failure
            // inside an ExecutionException, which RequestError unwraps through getCause.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();

            // No retry policy is set here, so Volley's default policy applies, not the zero-retry
            // ones used elsewhere.
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, furl, jsonData, future, future);

            mRequestQueue.add(jsonObjectRequest);
            UIUtils.showLoader(context);
            data = future.get();
        } catch (Exception e) {
            RequestError error = new RequestError(e);
            // "00010": the server reports an expired login session
            if (Constants.CUSTOM_ERROR_CODE_TOKEN_EXPIRE.equals(error.customErrorCode) && checkLoginExpire) {
                in_refreshLoginSync = true;
                in_refreshLoginSync = false;
                // The replay passes checkLoginExpire false, so a second expiry shows the error
                // instead of recursing again. If the user is no longer logged in, the call returns
                // null after OnRefreshLoginFailed.
                if (LoginManager.getInstance().getIsLoggedIn()) {
                    data = postJSONSync(context, url, dataObject, false);
                } else {
                    if (mRequestFailActions != null) {
                        mRequestFailActions.OnRefreshLoginFailed(context);
                    }
                }
            } else
                error.DisplayErrorDialog();
        } finally {
            // Runs on success and on failure, so a blocking call never leaves the loader showing.
            UIUtils.hideLoader();
        }
        UIUtils.hideLoader();
        return data;

    }

    public void postJSON(final Context context, final String url, Object dataObject, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        this.postJSON(context, url, dataObject, listener, errorListener, true);
    }

    /**
     * Returns at once; the result arrives later on the listener. Neither listener is called when
     * building the request throws, as with bad JSON.
     */
    public void postJSON(final Context context, final String url, final Object dataObject, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire) {

        try {
            final String furl = UrlUtils.appendToBaseURL(_base_URL, url);


            Gson gson = new Gson();
            String value = gson.toJson(dataObject);
            final JSONObject jsonData = new JSONObject(value);


            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, furl, jsonData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The loader is hidden before the caller's listener runs, so the listener may
                    // show a new one.
                    UIUtils.hideLoader();
                    if (listener != null) {
                        listener.onResponse(response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    RequestError requestError = new RequestError(error);
                    // On an expired session the caller's errorListener is not called. The caller
                    // gets only the replay's outcome, and the replay passes false so a second
                    // expiry does reach errorListener.
                    if (Constants.CUSTOM_ERROR_CODE_TOKEN_EXPIRE.equals(requestError.customErrorCode) && checkLoginExpire) {
                        QueryAction action = new QueryAction() {

                            @Override
                            public void run(boolean newLogin) {
                                if (newLogin) {
                                    postJSON(context, url, dataObject, listener, errorListener, false);
                                }
                            }
                        };

                        addToQueue(action);
                    } else {
                        // Shows the server's custom message, if any, and hides the loader. The
                        // caller's errorListener then gets the original VolleyError.
                        requestError.DisplayErrorDialog();
                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                    }


                }
            });
            // 300 s timeout with 0 retries, so a slow POST is not sent to the server twice.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS_POST, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            jsonObjectRequest.setShouldCache(false);

            mRequestQueue.add(jsonObjectRequest);

            UIUtils.showLoader(context);

        } catch (Exception e) {
            // Failures while building or queuing, such as serialisation or URL errors, end here.
            // Only the error display runs.
            new RequestError(e).DisplayErrorDialog();
        }
    }

    public <T> void postJSON(final Context context, final String url, final Object dataObject, final ResponseListener<T> listener, final Response.ErrorListener errorListener) {
        this.postJSON(context, url, dataObject, listener, errorListener, true);

    }

    public <T> void postJSON(final Context context, final String url, final Object dataObject, final ResponseListener<T> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire) {
        this.postJSON(context, url, dataObject, listener, errorListener, checkLoginExpire, true);

    }

    /**
     * Sends the Gson text as-is through JsonRequest and hands the raw response string to
     * ResponseListener. showLoader governs both showing and hiding the loader.
     */
    public <T> void postJSON(final Context context, final String url, final Object dataObject, final ResponseListener<T> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire, final boolean showLoader) {

        try {
            final String furl = UrlUtils.appendToBaseURL(_base_URL, url);


            Gson gson = new Gson();
            String value = gson.toJson(dataObject);


            JsonRequest jsonRequest = new JsonRequest(
                    Request.Method.POST,
                    furl,
                    value,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            // Hides the loader only if this call showed it, so a silent request
                            // does not close a loader owned by another call.
                            if (showLoader) {
                                UIUtils.hideLoader();
                            }
                            if (listener != null) {
                                listener.onResponse(result);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            RequestError requestError = new RequestError(error);
                            if (Constants.CUSTOM_ERROR_CODE_TOKEN_EXPIRE.equals(requestError.customErrorCode) && checkLoginExpire) {
                                QueryAction action = new QueryAction() {

                                    @Override
                                    public void run(boolean newLogin) {
                                        if (newLogin) {
                                            // The replay keeps the caller's showLoader setting and
                                            // turns off further expiry checks.
                                            postJSON(context, url, dataObject, listener, errorListener, false, showLoader);
                                        }
                                    }
                                };

                                addToQueue(action);
                            } else {
                                requestError.DisplayErrorDialog();
                                if (errorListener != null) {
                                    errorListener.onErrorResponse(error);
                                }
                            }

                        }
                    }

            );
            // 60 s and no retries, unlike the 300 s used by the JSONObject overload.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            jsonRequest.setShouldCache(false);

            mRequestQueue.add(jsonRequest);

            if (showLoader) {
                UIUtils.showLoader(context);
            }

        } catch (Exception e) {
            new RequestError(e).DisplayErrorDialog();
        }
    }

    /**
     * Sends postData as a multipart body. It always shows the loader and has no overload that
     * defaults checkLoginExpire.
     */
    public void postMultipart(final Context context, final String url, final ArrayList<Pair<String, Object>> postData, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire) {
        try {
            final String furl = UrlUtils.appendToBaseURL(_base_URL, url);

            MultipartRequest request = new MultipartRequest(furl, postData, new Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    UIUtils.hideLoader();
                    if (listener != null) {
                        listener.onResponse(result);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    RequestError requestError = new RequestError(error);
                    if (Constants.CUSTOM_ERROR_CODE_TOKEN_EXPIRE.equals(requestError.customErrorCode) && checkLoginExpire) {
                        QueryAction action = new QueryAction() {

                            @Override
                            public void run(boolean newLogin) {
                                if (newLogin) {
                                    postMultipart(context, url, postData, listener, errorListener, false);
                                }
                            }
                        };

                        addToQueue(action);
                    } else {
                        requestError.DisplayErrorDialog();
                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                    }
                }
            });

            request.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            request.setShouldCache(false);
            mRequestQueue.add(request);
            UIUtils.showLoader(context);

        } catch (Exception e) {
            new RequestError(e).DisplayErrorDialog();
        }
    }

    /**
     * A plain GET over the private string-listener queryData.
     */
    public void getData(final Context context, String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire, final boolean showLoader) {

        this.queryData(context, url, Request.Method.GET, listener, errorListener, checkLoginExpire, showLoader);
    }

    public void getData(final Context context, final String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final boolean showLoader) {
        this.getData(context, url, listener, errorListener, true, showLoader);
    }

    /**
     * Returns the body as a string, or null on failure. An expired session triggers one replay
     * with checkLoginExpire false; no login check is made before it.
     */
    public String getDataSync(final Context context, final String url, final boolean checkLoginExpire) {
        String data = null;
        try {
            final String furl = UrlUtils.appendToBaseURL(_base_URL, url);

            RequestFuture<String> future = RequestFuture.newFuture();

            StringRequest request = new StringRequest(Request.Method.GET, furl, future, future);
            // Caching is off, but no retry policy is set, so Volley's default applies.
            request.setShouldCache(false);

            mRequestQueue.add(request);
            UIUtils.showLoader(context);

            data = future.get();
        } catch (Exception e) {
            RequestError error = new RequestError(e);
            if (Constants.CUSTOM_ERROR_CODE_TOKEN_EXPIRE.equals(error.customErrorCode) && checkLoginExpire) {
                in_refreshLoginSync = true;
                in_refreshLoginSync = false;
                data = getDataSync(context, url, false);
            } else
                error.DisplayErrorDialog();
        } finally {
            UIUtils.hideLoader();
        }
        return data;

    }

    public String getDataSync(final Context context, final String url) {
        return getDataSync(context, url, true);
    }

    /**
     * Shared by the GET and DELETE overloads that take a Response.Listener<String>. The method
     * argument is passed straight to StringRequest.
     */
    private void queryData(final Context context, final String url, final int method, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire, final boolean showLoader) {

        try {
            final String furl = UrlUtils.appendToBaseURL(_base_URL, url);
            System.out.println(furl);

            StringRequest request = new StringRequest(method, furl, new Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    if (showLoader) {
                        UIUtils.hideLoader();
                    }
                    if (listener != null) {
                        listener.onResponse(result);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    RequestError requestError = new RequestError(error);
                    if (Constants.CUSTOM_ERROR_CODE_TOKEN_EXPIRE.equals(requestError.customErrorCode) && checkLoginExpire) {
                        QueryAction action = new QueryAction() {

                            @Override
                            public void run(boolean newLogin) {
                                if (newLogin) {
                                    // The replay reuses the same method and showLoader and turns
                                    // off further expiry checks.
                                    queryData(context, url, method, listener, errorListener, false, showLoader);
                                }
                            }
                        };

                        addToQueue(action);
                    } else {
                        requestError.DisplayErrorDialog();
                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                    }
                }
            });

            request.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            request.setShouldCache(false);

            mRequestQueue.add(request);

            if (showLoader) {
                UIUtils.showLoader(context);
            }

        } catch (Exception e) {
            new RequestError(e).DisplayErrorDialog();
        }
    }

    /**
     * Sends a GET through queryBinaryData and hands the raw response bytes to the listener.
     */
    public <T> void getBinaryData(final Context context, final String url, final Object postData, final Response.Listener<byte[]> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire, boolean showLoader) {
        this.queryBinaryData(context, url, postData, Request.Method.GET, listener, errorListener, checkLoginExpire, showLoader);
    }

    /**
     * A HEAD request through the generic queryData. A HEAD response has no body, so the listener
     * gets an empty or header-only result.
     */
    public <T> void getHead(final Context context, final String url, final ResponseListener<T> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire, final boolean showLoader) {
        this.queryData(context, url, Request.Method.HEAD, listener, errorListener, checkLoginExpire, showLoader);
    }

    public <T> void getData(final Context context, final String url, final ResponseListener<T> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire, boolean showLoader) {
        this.queryData(context, url, Request.Method.GET, listener, errorListener, checkLoginExpire, showLoader);
    }

    public <T> void getData(final Context context, final String url, final ResponseListener<T> listener, final Response.ErrorListener errorListener, final boolean showLoader) {
        this.getData(context, url, listener, errorListener, true, showLoader);

    }

    /**
     * Blocks for the body and parses it into clazz with Gson. A parse failure is caught like a
     * network failure and yields null.
     */
    public <T> T getDataSync(Class<T> clazz, final Context context, final String url, final boolean checkLoginExpire) {
        T data = null;
        try {
            final String furl = UrlUtils.appendToBaseURL(_base_URL, url);

            RequestFuture<String> future = RequestFuture.newFuture();

            StringRequest request = new StringRequest(Request.Method.GET, furl, future, future);
            request.setShouldCache(false);
            mRequestQueue.add(request);

            String result = future.get();
            Gson gson = new Gson();

            data = gson.fromJson(result, clazz);
        } catch (Exception e) {
            RequestError error = new RequestError(e);
            if (Constants.CUSTOM_ERROR_CODE_TOKEN_EXPIRE.equals(error.customErrorCode) && checkLoginExpire) {
                in_refreshLoginSync = true;
                in_refreshLoginSync = false;
                data = getDataSync(clazz, context, url, false);
            } else
                error.DisplayErrorDialog();
        } finally {
            // Hides the loader even though this overload never showed one.
            UIUtils.hideLoader();
        }
        return data;
    }

    public <T> T getDataSync(Class<T> clazz, final Context context, final String url) {
        return getDataSync(clazz, context, url, true);
    }

    public void deleteData(final Context context, final String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire) {
        // DELETE calls always show the loader.
        this.queryData(context, url, Request.Method.DELETE, listener, errorListener, checkLoginExpire, true);
    }

    public void deleteData(final Context context, final String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        this.deleteData(context, url, listener, errorListener, true);
    }

    public <T> void deleteData(final Context context, final String url, final ResponseListener<T> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire) {
        this.queryData(context, url, Request.Method.DELETE, listener, errorListener, checkLoginExpire, true);
    }

    public <T> void deleteData(final Context context, final String url, final ResponseListener<T> listener, final Response.ErrorListener errorListener) {
        this.deleteData(context, url, listener, errorListener, true);

    }

    /**
     * The ResponseListener twin of the private queryData. Here the caller's listener runs before
     * the loader is hidden, not after.
     */
    public <T> void queryData(final Context context, final String url, final int method, final ResponseListener<T> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire, final boolean showLoader) {
        try {
            final String furl = UrlUtils.appendToBaseURL(_base_URL, url);

            StringRequest request = new StringRequest(method, furl, new Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    // The listener runs while the loader is still up, and the loader is hidden
                    // only after it returns.
                    if (listener != null) {
                        listener.onResponse(result);
                    }
                    if (showLoader) {
                        UIUtils.hideLoader();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    RequestError requestError = new RequestError(error);
                    if (Constants.CUSTOM_ERROR_CODE_TOKEN_EXPIRE.equals(requestError.customErrorCode) && checkLoginExpire) {
                        QueryAction action = new QueryAction() {

                            @Override
                            public void run(boolean newLogin) {
                                if (newLogin) {
                                    queryData(context, url, method, listener, errorListener, false, showLoader);
                                }
                            }
                        };

                        addToQueue(action);
                    } else {
                        requestError.DisplayErrorDialog();
                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                    }
                }
            });

            request.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            request.setShouldCache(false);

            mRequestQueue.add(request);
            if (showLoader) {
                UIUtils.showLoader(context);
            }

        } catch (Exception e) {
            new RequestError(e).DisplayErrorDialog();
        }
    }

    /**
     * Any HTTP method can be used with a byte-array response. The 300 s timeout fits large
     * downloads.
     */
    public void queryBinaryData(final Context context, final String url, final Object postData, final int method, final Response.Listener<byte[]> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire, final boolean showLoader) {

        try {
            final String furl = UrlUtils.appendToBaseURL(_base_URL, url);
            System.out.println(furl);

            ByteArrayRequest request = new ByteArrayRequest(method, furl, new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] result) {
                    if (showLoader) {
                        UIUtils.hideLoader();
                    }
                    if (listener != null) {
                        listener.onResponse(result);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    RequestError requestError = new RequestError(error);
                    if (Constants.CUSTOM_ERROR_CODE_TOKEN_EXPIRE.equals(requestError.customErrorCode) && checkLoginExpire) {
                        QueryAction action = new QueryAction() {

                            @Override
                            public void run(boolean newLogin) {
                                if (newLogin) {
                                    queryBinaryData(context, url, postData, method, listener, errorListener, false, showLoader);
                                }
                            }
                        };

                        addToQueue(action);
                    } else {
                        requestError.DisplayErrorDialog();
                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                    }
                }
            });

            // 300 s and no retries, so a long download is not restarted partway.
            request.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS_POST, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            request.setShouldCache(false);

            mRequestQueue.add(request);
            if (showLoader) {
                UIUtils.showLoader(context);
            }
        } catch (Exception e) {
            new RequestError(e).DisplayErrorDialog();
        }
    }

    /**
     * An anonymous StringRequest that overrides the body and content type. Either one left null
     * falls back to the behaviour the base Request class gives.
     */
    public void postXML(final Context context, final String url, final byte[] body, final String contentType, final ResponseListener<String> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire, final boolean showLoader) {

        try {
            final String furl = UrlUtils.appendToBaseURL(_base_URL, url);
            StringRequest request = new StringRequest(Request.Method.POST, furl, new Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    if (listener != null) {
                        listener.onResponse(result);
                    }
                    if (showLoader) {
                        UIUtils.hideLoader();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    RequestError requestError = new RequestError(error);
                    if (Constants.CUSTOM_ERROR_CODE_TOKEN_EXPIRE.equals(requestError.customErrorCode) && checkLoginExpire) {
                        QueryAction action = new QueryAction() {

                            @Override
                            public void run(boolean newLogin) {
                                if (newLogin) {
                                    postXML(context, url, body, contentType, listener, errorListener, false, showLoader);
                                }
                            }
                        };

                        addToQueue(action);
                    } else {
                        requestError.DisplayErrorDialog();
                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                    }
                }
            }
            ) {

                @Override
                public String getBodyContentType() {
                    // A null contentType keeps the default form-encoded content type.
                    return contentType == null ? super.getBodyContentType() : contentType;
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    // A null body falls back to the base getBody, which encodes request params. No
                    // params are set here, so no body is sent.
                    return body == null ? super.getBody() : body;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            request.setShouldCache(false);

            mRequestQueue.add(request);
            if (showLoader) {
                UIUtils.showLoader(context);
            }

        } catch (Exception e) {
            new RequestError(e).DisplayErrorDialog();
        }
    }

    /**
     * Encodes the text as UTF-8 and labels it application/xml with a UTF-8 charset. A null
     * postData sends no body and the default content type.
     */
    public void postXML(final Context context, final String url, final String postData, final ResponseListener<String> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire, final boolean showLoader) {
        byte[] bytes = null;

        if (postData != null) {
            try {
                bytes = postData.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                new RequestError(e).DisplayErrorDialog();
                bytes = null;
            }
        }
        this.postXML(context, url, bytes, postData != null ? "application/xml; charset=utf-8" : null, listener, errorListener, checkLoginExpire, showLoader);

    }

    public void postXML(final Context context, final String url, final String postData, final ResponseListener<String> listener, final Response.ErrorListener errorListener, final boolean checkLoginExpire) {
        this.postXML(context, url, postData, listener, errorListener, checkLoginExpire, true);

    }

    public void postXML(final Context context, final String url, final String postData, final ResponseListener<String> listener, final Response.ErrorListener errorListener) {
        this.postXML(context, url, postData, listener, errorListener, true);

    }

    /**
     * Parks a request that failed with the session-expired code, then, as postJSONSync does, hides
     * the loader and replays it through resumeQueue while the user is still logged in, or drops it
     * and reports OnRefreshLoginFailed. The set is guarded by its own monitor because Volley error
     * callbacks and the resume call may come from different threads.
     */
    private void addToQueue(QueryAction action) {
        // Synchronized because Volley error callbacks and the replay may run on different threads.
        synchronized (currentQueries) {
            currentQueries.add(action);
        }
        UIUtils.hideLoader();
        // The current login state is read at once and no refresh is tried here. A parked action
        // replays only if LoginManager still reports the user as logged in.
        boolean newLogin = LoginManager.getInstance().getIsLoggedIn();
        // Replays every parked action, then empties the set. A replay only queues a new Volley
        // request, so no action is added to the set while it is being walked.
        resumeQueue(newLogin);
        if (!newLogin && mRequestFailActions != null) {
            // Reported after the set has been cleared, so the dropped action never runs later.
            mRequestFailActions.OnRefreshLoginFailed(mContext);
        }
    }

    /**
     * When newLogin is true, every parked action runs with true. When it is false they are dropped
     * without running, and the set is emptied in both cases.
     */
    private void resumeQueue(boolean newLogin) {
        synchronized (currentQueries) {
            if (newLogin) {
                for (QueryAction action : currentQueries) {
                    action.run(newLogin);
                }
            }
            currentQueries.clear();
        }
    }

    /**
     * A request to replay once the session state is known. Every implementation here re-sends only
     * when newLogin is true.
     */
    private interface QueryAction {
        void run(boolean newLogin);
    }

    /**
     * An inner class, not static, so that it can call the outer instance's showToast.
     */
    class RequestError {
        String customErrorMessage;
        String customErrorCode;
        public VolleyError volleyError = null;

        public RequestError(Exception e) {


            // Accepts a VolleyError given directly or wrapped as the cause, as RequestFuture.get()
            // throws it. Any other exception leaves every field null, so no retry is made and only
            // the loader is hidden.
            if (e instanceof VolleyError)
                volleyError = (VolleyError) e;
            else if (e.getCause() instanceof VolleyError) {
                volleyError = (VolleyError) e.getCause();

            }
            // Timeouts and lost connections carry no networkResponse. In those cases the code
            // stays null and the expired-session path never runs.
            if (volleyError != null && volleyError.networkResponse != null) {
                customErrorMessage = volleyError.networkResponse.headers.get(CUSTOM_ERROR_MESSAGE);
                customErrorCode = volleyError.networkResponse.headers.get(CUSTOM_ERROR_CODE);
            }

        }

        /**
         * Every branch hides the loader. Only a non-empty custom message from the server also
         * shows a toast.
         */
        public void DisplayErrorDialog() {

            if (customErrorMessage != null && customErrorMessage.length() != 0) {
                UIUtils.hideLoader();
                showToast(customErrorMessage);
            } else if (volleyError != null && volleyError instanceof NoConnectionError) {
                UIUtils.hideLoader();
            } else
                UIUtils.hideLoader();


        }

    }

    /**
     * A timeout, whether raw or wrapped as a cause, cancels the whole queue. Every waiting request
     * gets a RequestTerminateError on its error listener.
     */
    private void processRequestException(Exception ex) {
        if (ex instanceof TimeoutError || ex instanceof TimeoutException || ex.getCause() instanceof TimeoutError)
            cancelAll(new RequestTerminateError(ex));
    }

    /**
     * Marks requests cancelled by processRequestException. It can be checked for in an error
     * listener.
     */
    public static class RequestTerminateError extends VolleyError {

        public RequestTerminateError(Exception ex) {
            // Unwraps one level for a non-Volley exception. An exception with no cause passes null
            // to VolleyError.
            super(!(ex instanceof VolleyError) ? ex.getCause() : ex);

        }

        public RequestTerminateError() {
        }
    }

    /**
     * Prints the stack trace, then uses the same header rules as RequestError. A custom message
     * shows a toast, and a NoConnectionError just hides the loader.
     */
    private void processException(Exception ex) {
        ex.printStackTrace();
        VolleyError volleyError = null;

        if (ex instanceof VolleyError)
            volleyError = (VolleyError) ex;
        else if (ex.getCause() instanceof VolleyError)
            volleyError = (VolleyError) ex.getCause();

        if (volleyError != null) {
            if (volleyError.networkResponse != null) {
                String customErrorMessage = volleyError.networkResponse.headers.get(CUSTOM_ERROR_MESSAGE);
                String customErrorCode = volleyError.networkResponse.headers.get(CUSTOM_ERROR_CODE);
                if (customErrorMessage != null && customErrorMessage.length() != 0) {
                    UIUtils.hideLoader();
                    showToast(customErrorMessage);

                    return;
                }
            }
            if (volleyError instanceof NoConnectionError) {
                UIUtils.hideLoader();
            }
        }
    }


    /**
     * Toasts must be made on the main thread. From any other thread the work is posted to the
     * current Activity, or to a main-looper Handler when there is none.
     */
    private void showToast(final String errorMessage) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Activity a = mContext.getCurrentActivity();
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast_(errorMessage);
                    }
                });
            } else {
                Handler mainHandler = new Handler(Looper.getMainLooper());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast_(errorMessage);
                    }
                });
            }

        } else
            showToast_(errorMessage);
    }

    private void showToast_(String errorMessage) {
        // Removes the last error toast so that only the latest message shows.
        _toast.cancel();
        // Prefers the visible Activity as the toast's context and falls back to the application
        // context.
        if (AppContext.getLoadedInstance().getCurrentActivity() != null) {
            _toast = Toast.makeText(AppContext.getLoadedInstance().getCurrentActivity(), errorMessage, Toast.LENGTH_SHORT);
            _toast.show();
        } else if (mContext != null) {
            _toast = Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT);
            _toast.show();

        }

    }
}
