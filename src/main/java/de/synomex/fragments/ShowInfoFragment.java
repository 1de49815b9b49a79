/*
 * Shows either an about page or a rules text, chosen by a flag in the arguments, and fills both
 * from one "About" request. onCreateView sets up the layout variant: the about page hides the
 * small logo and shows the app version, and the rules page hides the big logo and the version
 * line. It then sends a JSON body with the method name and domain through a Connector that reports
 * back to this fragment. onConnectorReturn unpacks the reply into data and sets the title, the
 * text and, for the about page, the big logo through Glide, or shows error strings when unpacking
 * fails. onDestroy cancels the connector.
 */
package de.synomex.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import de.synomex.R;
import de.synomex.activities.HomeActivity;
import de.synomex.activities.MainActivity;
import de.synomex.interfaces.InterfaceHomeFrag;
import de.synomex.interfaces.TaskListener;
import de.synomex.network.Connector;
import de.synomex.network.JSONParser;

import java.util.ArrayList;

public class ShowInfoFragment extends Fragment implements TaskListener{

    private InterfaceHomeFrag mListener;
    /**
     * Collects the request pairs; the body is built once in onCreateView.
     */
    private JSONParser mJsonParser;
    private Connector mConnector;
    private ImageView bigLogo, smallLogo;

    private boolean isAbout = false;
    /**
     * Domain sent when neither the arguments nor the nested bundle supply one.
     */
    private String mDomain = "{8BF5008A-6B93-26A9-C4A3-05C958CB5B04}";
    private String mVersionString = "Software Version: ";

    private TextView titleText, mainText, versionText;

    /**
     * Filled by unpackInfo: entry 0 is the about title, 1 the about text, 2 the rules text and 3
     * the logo source.
     */
    private ArrayList<String> data = new ArrayList<>();

    public ShowInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_show_info, container, false);
        smallLogo = v.findViewById(R.id.logosmall);
        bigLogo = v.findViewById(R.id.logoBig);
        titleText = v.findViewById(R.id.titleInfo);
        mainText = v.findViewById(R.id.mainText);
        versionText = v.findViewById(R.id.versionText);
        mJsonParser = new JSONParser();
        mConnector = new Connector(this);
        // For a host that does not implement InterfaceHomeFrag, mListener stays null and no
        // exception is thrown.
        if(getActivity() instanceof InterfaceHomeFrag)
            mListener = (InterfaceHomeFrag)getActivity();
        Bundle args = getArguments();
        if(args != null){
            Bundle bundle = args.getBundle(MainActivity.APP_BUNDLE_KEY);
            isAbout = args.getBoolean(HomeActivity.INFO_FRAG, false);
            if(bundle != null){
                // The domain is only replaced when the nested app bundle is present.
                mDomain = bundle.getString(MainActivity.DOMAIN_KEY, "{8BF5008A-6B93-26A9-C4A3-05C958CB5B04}");
            }
        }
        if(isAbout){
            smallLogo.setVisibility(View.GONE);
            versionText.setVisibility(View.VISIBLE);
            setVersionText();
        }
        else{
            bigLogo.setVisibility(View.GONE);
            versionText.setVisibility(View.GONE);
        }
        mJsonParser.addPair("MethodName", "About");
        mJsonParser.addPair("Domain", mDomain);
        // The reply arrives in onConnectorReturn(String).
        mConnector.execute(mJsonParser.getJSON());
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mConnector != null) {
            // Interrupts a request still in progress so that no reply reaches a destroyed
            // fragment.
            mConnector.cancel(true);
            mConnector = null;
        }
        mListener = null;
    }

    private void setVersionText(){
        String versionName = getVersionString();
        // null means the package lookup failed, and then the version line is hidden.
        if(versionName != null)
            versionText.setText(mVersionString.concat(versionName));
        else
            versionText.setVisibility(View.GONE);
    }

    private String getVersionString(){
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(MainActivity.PACKAGE_NAME, 0);
        }
        catch (Exception e){}
        if(info != null)
            return info.versionName;
        else
            return null;
    }

    @Override
    public void onConnectorReturn(String input) {
        // A false return means the reply could not be unpacked, and error strings are shown.
        if(mJsonParser.unpackInfo(input, data)){
            if(isAbout){
                titleText.setText(data.get(0));
                // A null about text leaves the text from the layout in place.
                if(data.get(1) != null)
                    mainText.setText(data.get(1));
                Glide.with(getActivity()).load(data.get(3)).fitCenter().into(bigLogo);
            }
            else{
                titleText.setText(getString(R.string.rules));
                mainText.setText(data.get(2));
            }
        }
        else{
            if(isAbout){
                titleText.setText(getString(R.string.errorTitle));
                mainText.setText(getString(R.string.errorContent));
            }
            else{
                titleText.setText(getString(R.string.errorTitle));
                // The rules variant adds one more line to the error text.
                mainText.setText(getString(R.string.errorContent).concat("\n").concat(getString(R.string.readAGBFromServer)));
            }
        }
    }

    /**
     * Left empty, since this fragment sends no tagged request.
     */
    @Override
    public void onConnectorReturn(String result, String tag) {

    }
}
