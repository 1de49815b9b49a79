/*
 * Builds the settings screen, where five image buttons share this fragment as their click and
 * focus listener and are told apart by one-letter tags. A click maps the tag to an event constant
 * and passes it to the host's startEvent; logging out first turns off the auto-login preference.
 * When a button gains focus it gets its focused drawable and loses its padding, and when it loses
 * focus it gets back its normal drawable and a padding of 10 dp. The arguments supply the user
 * name, a flag that shows a notice and moves focus to the subscribe button, and a clock offset.
 * setTime shows the shifted clock and, when the host returns a handler, queues a message one
 * second later.
 */
package de.synomex.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import de.synomex.R;
import de.synomex.activities.HomeActivity;
import de.synomex.activities.MainActivity;
import de.synomex.interfaces.InterfaceHomeFrag;

import java.text.DateFormat;
import java.util.Date;

public class SettingsFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Tags set on the buttons; both listener methods switch on them, so each value must be
     * distinct and must match a case label there.
     */
    private static final String PLAYER = "V";
    private static final String SUBSCRIBE = "Z";
    private static final String AGB = "Y";
    private static final String ABOUT_US = "X";
    private static final String LOGOUT = "W";

    /**
     * Stays empty when no arguments are given, and then nameText keeps the text from the layout.
     */
    private String mUserName = "";

    private ImageView playerSelect, subscribe, agb, aboutUs, logOut;
    private TextView nameText, dateText;
    private ConstraintSet set;
    private ConstraintLayout constraintLayout;

    /**
     * Assigned in onAttach and again in onCreateView, and cleared in onDetach.
     */
    private InterfaceHomeFrag mListener;
    /**
     * 10 dp in pixels, computed in onCreateView and applied to buttons that do not have focus.
     */
    private int padding;
    /**
     * Milliseconds added to the system clock in setTime; 0 shows the unshifted time.
     */
    private long deltaTime = 0L;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        nameText = v.findViewById(R.id.nameText);
        playerSelect = v.findViewById(R.id.playerSelect);
        subscribe = v.findViewById(R.id.subscribe);
        agb = v.findViewById(R.id.agb);
        aboutUs = v.findViewById(R.id.aboutUs);
        logOut = v.findViewById(R.id.logOut);
        dateText = v.findViewById(R.id.settingsDate);
        // onAttach has already rejected any host that does not implement InterfaceHomeFrag, so
        // this cast holds.
        mListener = (InterfaceHomeFrag)getActivity();
        constraintLayout = v.findViewById(R.id.accountConst);
        set = new ConstraintSet();
        // The tags must be set before any listener fires, because the handlers cast getTag to
        // String and switch on it, and a switch on a null String throws NullPointerException.
        playerSelect.setTag(PLAYER);
        subscribe.setTag(SUBSCRIBE);
        agb.setTag(AGB);
        aboutUs.setTag(ABOUT_US);
        logOut.setTag(LOGOUT);
        playerSelect.setOnClickListener(this);
        playerSelect.setOnFocusChangeListener(this);
        subscribe.setOnFocusChangeListener(this);
        subscribe.setOnClickListener(this);
        agb.setOnFocusChangeListener(this);
        agb.setOnClickListener(this);
        aboutUs.setOnFocusChangeListener(this);
        aboutUs.setOnClickListener(this);
        logOut.setOnFocusChangeListener(this);
        logOut.setOnClickListener(this);
        // The player button gets the default focus; the expired flag below can move focus to
        // subscribe instead.
        playerSelect.requestFocus();
        Bundle args = getArguments();
        if(args != null){
            // The empty default keeps the concatenation below from appending the text "null".
            mUserName = args.getString(MainActivity.USER_NAME_KEY, "");
            nameText.setText(getString(R.string.nameInSettings).concat(mUserName));
            // Read under this literal key, so the sender must store the boolean under exactly the
            // same string.
            if(args.getBoolean("expired flag", false)){
                v.findViewById(R.id.textViewPE).setVisibility(View.VISIBLE);
                subscribe.requestFocus();
            }
            // With no value stored, the offset stays 0.
            deltaTime = args.getLong(MainActivity.DELTA_TIME, 0L);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // density converts dp to pixels, and the cast truncates: at density 2.0 this gives 20 px,
        // and at 1.33 it gives 13.3, stored as 13.
        padding = (int)(10f * metrics.density);
        // Needs dateText and mListener, both assigned above.
        setTime();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails with a RuntimeException unless the host implements InterfaceHomeFrag.
        if (context instanceof InterfaceHomeFrag) {
            mListener = (InterfaceHomeFrag)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement InterfaceHomeFrag");
        }
    }

    /**
     * Shows the current time shifted by deltaTime. For example, a delta of 3600000 shows one hour
     * ahead. It then posts TIME_MESSAGE to the activity's handler one second later. With a null
     * handler, nothing is queued.
     */
    public void setTime(){
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        String day = df.format(new Date(System.currentTimeMillis() + deltaTime));
        dateText.setText(day);
        Handler handler = mListener.getHandler();
        if(handler != null)
            handler.sendEmptyMessageDelayed(HomeActivity.TIME_MESSAGE, 1000);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // An unknown tag leaves -1, which matches no case below, so the click does nothing.
        int action = -1;
        // The tag-to-number mapping here differs from the one in onFocusChange, and each pair of
        // switches only has to agree with itself.
        switch ((String)view.getTag()){
            case PLAYER:
                action = 4;
                break;
            case SUBSCRIBE:
                action = 1;
                break;
            case AGB:
                action = 2;
                break;
            case ABOUT_US:
                action = 3;
                break;
            case LOGOUT:
                action = 0;
                break;
        }
        switch (action){
            case 0:
                //disable auto login before logging out
                SharedPreferences preferences = getActivity().getSharedPreferences(MainActivity.PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(MainActivity.AUTO_LOGIN_KEY, false);
                // apply writes to disk in the background, but it updates the in-memory preferences
                // at once, so a read made after the LOG_OUT event already sees false.
                editor.apply();
                mListener.startEvent(HomeActivity.LOG_OUT);
                break;
            case 1:
                mListener.startEvent(HomeActivity.GET_SUBSCRIBE);
                break;
            case 2:
                mListener.startEvent(HomeActivity.GET_AGB);
                break;
            case 3:
                mListener.startEvent(HomeActivity.GET_ABOUT);
                break;
            case 4:
                mListener.startEvent(HomeActivity.SELECT_PLAYER);
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // A fresh set is cloned from the layout's current constraints on every focus change.
        set = new ConstraintSet();
        set.clone(constraintLayout);
        int action = -1;
        if(hasFocus) {
            // Called before the icon swap on every focus gain, including the one set off by
            // requestFocus in onCreateView.
            mListener.checkView();
            switch ((String) view.getTag()){
                case PLAYER:
                    action = 4;
                    break;
                case SUBSCRIBE:
                    action = 0;
                    break;
                case AGB:
                    action = 1;
                    break;
                case ABOUT_US:
                    action = 2;
                    break;
                case LOGOUT:
                    action = 3;
                    break;
            }
            switch (action){
                case 0:
                    ((ImageView)view).setImageResource(R.drawable.ic_subscribe_f);
                    // Zero padding lets the focused drawable fill the whole button.
                    view.setPadding(0, 0, 0, 0);
                    break;
                case 1:
                    ((ImageView)view).setImageResource(R.drawable.ic_agbs_f);
                    view.setPadding(0, 0, 0, 0);
                    break;
                case 2:
                    ((ImageView)view).setImageResource(R.drawable.ic_about_f);
                    view.setPadding(0, 0, 0, 0);
                    break;
                case 3:
                    ((ImageView)view).setImageResource(R.drawable.ic_logout_f);
                    view.setPadding(0, 0, 0, 0);
                    break;
                case 4:
                    ((ImageView)view).setImageResource(R.drawable.ic_player_select_f);
                    view.setPadding(0, 0, 0, 0);
                    break;
            }
        }
        else{
            // Same mapping as in the branch for gaining focus, so a button always goes back to its
            // own normal drawable.
            switch ((String) view.getTag()){
                case PLAYER:
                    action = 4;
                    break;
                case SUBSCRIBE:
                    action = 0;
                    break;
                case AGB:
                    action = 1;
                    break;
                case ABOUT_US:
                    action = 2;
                    break;
                case LOGOUT:
                    action = 3;
                    break;
            }
            switch (action){
                case 0:
                    ((ImageView)view).setImageResource(R.drawable.ic_subscribe);
                    // Restoring the padding shrinks the drawable by 10 dp on each side.
                    view.setPadding(padding, padding, padding, padding);
                    break;
                case 1:
                    ((ImageView)view).setImageResource(R.drawable.ic_agb);
                    view.setPadding(padding, padding, padding, padding);
                    break;
                case 2:
                    ((ImageView)view).setImageResource(R.drawable.ic_about);
                    view.setPadding(padding, padding, padding, padding);
                    break;
                case 3:
                    ((ImageView)view).setImageResource(R.drawable.ic_logout);
                    view.setPadding(padding, padding, padding, padding);
                    break;
                case 4:
                    ((ImageView)view).setImageResource(R.drawable.ic_player_select);
                    view.setPadding(padding, padding, padding, padding);
                    break;
            }
        }
    }
}
