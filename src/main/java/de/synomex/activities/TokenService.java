/*
 * Runs a self-renewing check loop on a Handler bound to this service's main thread. Each handled
 * message first queues the next one and then posts a tagged Welcome request through Connector. The
 * reply comes back through the TaskListener callback, where a reply that does not unpack cancels
 * the queued message. The domain, the token and the shared parser are fields that every round
 * reuses.
 */
package de.synomex.activities;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import de.synomex.interfaces.TaskListener;
import de.synomex.network.Connector;
import de.synomex.network.JSONParser;

/**
 * Keeps the session's token checked while an external player has the screen. "msg" 1 with the
 * domain and the access token starts the Welcome check, sent at once and then every 100 s like
 * PlayerActivity does; "msg" 0 stops it. A reply that does not unpack also ends the checks.
 */
public class TokenService extends Service implements Handler.Callback, TaskListener {

    /**
     * The only message kind the handler acts on; removing it cancels both the pending check and
     * the delayed one.
     */
    private final int UPDATE_TOKEN_MESSAGE = 4;

    private Handler mHandler;
    private JSONParser mJsonParser;
    private String mDomain = "";
    private String mAccessToken = "";

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(this);
        mJsonParser = new JSONParser();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clearing first means a repeated start never leaves two chains of checks running; with
        // msg 1 the chain restarts at once with the new values.
        mHandler.removeMessages(UPDATE_TOKEN_MESSAGE);
        if (intent != null && intent.getIntExtra("msg", 0) == 1) {
            mDomain = intent.getStringExtra("domain");
            mAccessToken = intent.getStringExtra("access");
            mHandler.sendEmptyMessage(UPDATE_TOKEN_MESSAGE);
        } else {
            // Any other msg value stops the service, including the default 0 when the extra is
            // absent.
            stopSelf();
        }
        // If the process is killed, the service is not recreated, so checks resume only on the
        // next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == UPDATE_TOKEN_MESSAGE) {
            // Queued before the request is built, so the next check is scheduled whatever the
            // reply does; only a failed unpack, a new start or onDestroy removes it.
            mHandler.sendEmptyMessageDelayed(UPDATE_TOKEN_MESSAGE, 100000);
            // The same parser builds every request and unpacks every reply, so it is reset before
            // this round's pairs are added.
            mJsonParser.reset();
            mJsonParser.addPair("Domain", mDomain);
            mJsonParser.addPair("Latitude", "");
            mJsonParser.addPair("Longitude", "");
            mJsonParser.addPair("MethodName", "Welcome");
            mJsonParser.addPair("TokenID", mAccessToken);
            // Passing a tag makes Connector answer through the two-argument callback below.
            new Connector(this).execute(mJsonParser.getJSON(), "check");
        }
        // False lets the Handler's own handleMessage run as well, which does nothing for a plain
        // Handler.
        return false;
    }

    /**
     * Not reached by this service's own requests, since each of them carries a tag.
     */
    @Override
    public void onConnectorReturn(String data) {
    }

    @Override
    public void onConnectorReturn(String data, String caller) {
        // The Welcome reply is read as a CHECK reply; on failure the delayed check is dropped
        // before stopping, so no further request goes out.
        if (!mJsonParser.unpack(data, JSONParser.CHECK)) {
            mHandler.removeMessages(UPDATE_TOKEN_MESSAGE);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any queued check so the handler does not fire after the service is gone.
        mHandler.removeMessages(UPDATE_TOKEN_MESSAGE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
