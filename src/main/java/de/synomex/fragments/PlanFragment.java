/*
 * Shows the user's current plan, account balance and up to four sale plans as focusable image
 * tiles, and sends a tile click either to a purchase screen or to an insufficient-balance message.
 * onCreateView reads the plan, domain and token from the arguments and starts two server requests
 * through separate Connectors that share one JSONParser. Both answers come back to
 * onConnectorReturn, which tells them apart by their tag. The plan answer fills plans and the
 * tiles in matching order, and the balance answer sets mBalance, which onClick compares with the
 * chosen plan's price. getAccountBalance can be called again later to refresh the balance.
 */
package de.synomex.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import de.synomex.R;
import de.synomex.activities.BuyPlanActivity;
import de.synomex.activities.HomeActivity;
import de.synomex.activities.MainActivity;
import de.synomex.activities.MessageActivity;
import de.synomex.interfaces.InterfaceHomeFrag;
import de.synomex.interfaces.TaskListener;
import de.synomex.network.Connector;
import de.synomex.network.JSONParser;

import java.util.ArrayList;

public class PlanFragment extends Fragment implements TaskListener,View.OnFocusChangeListener,View.OnClickListener{

    private JSONParser mJsonParser;
    private InterfaceHomeFrag mListener;
    private TextView mCurrentPlanText;
    private TextView mExpireDateText;
    private ImageView[] planImage;
    private String mCurrentPlan;
    private String mExpireDate;
    private String mDomain;
    private String mToken;
    /**
     * Tags passed with each request and compared in onConnectorReturn to tell the plan answer from
     * the balance answer.
     */
    private final String BALANCE_KEY = "balance";
    private final String SUBSCRIBE_KEY = "subscribe";
    /**
     * Each connector field is non-null only while its request is outstanding; the callback and
     * onDestroy set it back to null.
     */
    private Connector mPlanConnector;
    private Connector mBalanceConnector;
    private TextView mBalanceText;
    /**
     * Stays 0 until a balance answer is parsed, and is reset to 0 when parsing fails, so any plan
     * with a positive price then counts as unaffordable.
     */
    private long mBalance = 0;
    /**
     * After filtering, index i of this list is the plan shown in planImage[i]; onClick depends on
     * that alignment.
     */
    private ArrayList<PlanData> plans ;
    private Button mAddBalanceButton;

    /**
     * Plan fields arrive as strings; price must hold a whole number because onClick parses it with
     * Long.parseLong.
     */
    public static class PlanData{
        public String path="";
        public String price="";
        public String duration="";
        public String id="";
    }

    public PlanFragment() {
        plans = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_plan, container, false);

        // The plan name and expiry date sit directly in the arguments, while domain and token sit
        // in a nested bundle under APP_BUNDLE_KEY; the "" defaults turn a missing name into the
        // empty string, which the check below reads as no current plan.
        Bundle args = getArguments();
        if (args!=null) {
            Bundle bundle = args.getBundle(MainActivity.APP_BUNDLE_KEY);
            mCurrentPlan = args.getString(HomeActivity.PLAN_NAME,"");
            mExpireDate = args.getString(HomeActivity.PLAN_EXP_DATE,"");
            if (bundle!=null){
                mDomain = bundle.getString(MainActivity.DOMAIN_KEY,"");
                mToken =  bundle.getString(MainActivity.ACCESS_TOKEN_KEY,"");
            }
        }
        mBalanceText = v.findViewById(R.id.balanceText);
        mExpireDateText = v.findViewById(R.id.expireText);

        mListener = (InterfaceHomeFrag)getActivity();
        mCurrentPlanText = v.findViewById(R.id.currentPlanText);

        if (!mCurrentPlan.equals("")){
            mCurrentPlanText.setText(getString(R.string.currentPlan).concat(mCurrentPlan));
            mExpireDateText.setText(getString(R.string.planExpireTitle).concat(mExpireDate));
        }

        mAddBalanceButton = v.findViewById(R.id.addBalanceButton);
        mAddBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.startEvent(HomeActivity.CHARGE_ACCOUNT);
            }
        });
        // Charging stays disabled until the balance answer arrives; the balance branch of
        // onConnectorReturn enables it whether parsing succeeded or not.
        mAddBalanceButton.setEnabled(false);

        planImage = new ImageView[4];

        planImage[0] = v.findViewById(R.id.planImage1);

        planImage[1] = v.findViewById(R.id.planImage2);

        planImage[2] = v.findViewById(R.id.planImage3);

        planImage[3] = v.findViewById(R.id.planImage4);

        // The plan request is built first, and getJSON is evaluated as the argument of execute
        // before getAccountBalance resets this same parser to build the balance request; both
        // requests then run at the same time.
        mJsonParser = new JSONParser();
        mPlanConnector = new Connector(this);
        mJsonParser.addPair("MethodName", "GetSalePlans");
        mJsonParser.addPair("DomainGID", mDomain);

        mPlanConnector.execute(mJsonParser.getJSON(),SUBSCRIBE_KEY);
        getAccountBalance();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels whichever request is still pending; a null field means its answer has already
        // been handled.
        if (mPlanConnector!=null){
            mPlanConnector.cancel(true);
            mPlanConnector = null;
        }

        if (mBalanceConnector!=null){
            mBalanceConnector.cancel(true);
            mBalanceConnector = null;
        }
        mListener = null;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        Animation anim;
        if (hasFocus) {
            // Raising Z lets the scaled-up tile draw over its neighbours, and setFillAfter keeps
            // the end scale instead of snapping back when the animation stops.
            view.setZ(10);
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in_tv);
            view.startAnimation(anim);
            anim.setFillAfter(true);
            mListener.checkView();


        } else {
            view.setZ(1);
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_out_tv);
            view.startAnimation(anim);
            anim.setFillAfter(true);
        }
    }


    /**
     * slot is the slot index as a decimal string, "0" to "3"; a null bitmap leaves the slot
     * unchanged.
     */
    public void addImageToContent(Bitmap image, String slot){
        // A slot that is not a decimal number makes parseInt throw, and a number outside 0 to 3
        // falls outside planImage.
        if (image!=null){
        planImage[Integer.parseInt(slot)].setImageBitmap(image);}
    }



    /**
     * Every request this fragment starts carries a tag, so the untagged callback has nothing to
     * do.
     */
    @Override
    public void onConnectorReturn(String result) {}

    @Override
    public void onConnectorReturn(String result, String tag) {
        // The same parser instance builds requests and unpacks both answers, so it is reset before
        // each answer is read.
        mJsonParser.reset();
        if (tag.equals(SUBSCRIBE_KEY)){
            mPlanConnector = null;
            if (mJsonParser.unpackPlans(result,plans)){

                int imagePos = 0;
                int planPos = 0;
                // Walks plans and tiles together, stopping at the fourth tile. A plan with id "7"
                // is removed from the list and both counters step back, so the next plan takes the
                // same tile. Example: ids 3, 7, 5 put plan 3 in tile 0; at index 1 plan 7 is
                // removed, the list becomes 3, 5, and plan 5 lands in tile 1.
                for (; planPos<plans.size() && imagePos<4;planPos++,imagePos++) {

                    if (plans.get(planPos).id.equals("7")) {
                        plans.remove(planPos);
                        planPos--;
                        imagePos--;
                    }
                    else {
                        // Only tiles that receive a plan become visible and get the focus and
                        // click handlers.
                        planImage[imagePos].setOnFocusChangeListener(this);
                        planImage[imagePos].setVisibility(View.VISIBLE);
                        planImage[imagePos].setOnClickListener(this);

                        Glide.with(getActivity()).load(plans.get(planPos).path).fitCenter().centerCrop().placeholder(getActivity().getResources().getDrawable(R.color.noPhoto)).error(new ColorDrawable(getActivity().getResources().getColor(R.color.noPhoto))).into(planImage[imagePos]);
                    }
                }
                // Tile 0 takes focus so D-pad navigation starts on the first plan.
                planImage[0].requestFocus();

            }
        }
        else if (tag.equals(BALANCE_KEY)){
            mBalanceConnector = null;
            // The button is enabled before parsing, so charging stays possible even when the
            // balance could not be read.
            mAddBalanceButton.setEnabled(true);
            if (mJsonParser.unpack(result, JSONParser.BALANCE)){
                mBalance = Long.parseLong(mJsonParser.getValue());
                mBalanceText.setText(prepareBalanceText(mBalance));
            }
            else {
                mBalanceText.setText(getString(R.string.balanceTitle).concat(getString(R.string.notAvailable)));
                mBalance = 0;
            }
        }

    }

    /**
     * Example: a balance of 1500 gives the balanceTitle string followed by 1500.
     */
    private String prepareBalanceText(Long balance){
        return getString(R.string.balanceTitle).concat(String.valueOf(balance));
    }

    @Override
    public void onClick(View view) {
        // Maps the tile id to its slot, which equals the index into plans because filtered plans
        // were removed from the list; position stays 0 for any other id.
        int position=0;
        switch (view.getId()){

            case R.id.planImage1:
                position = 0;
                break;

            case R.id.planImage2:
                position = 1;
                break;

            case R.id.planImage3:
                position = 2;
                break;

            case R.id.planImage4:
                position = 3;
        }

         // Example: a balance of 500 and a price of "300" start the purchase; a balance of 200
         // with the same price shows the insufficient-balance message instead.
         long price = Long.parseLong(plans.get(position).price);
        if (mBalance<price){

            Intent intent = new Intent(getActivity(), MessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(MainActivity.MESSAGE_KEY, getString(R.string.insufficientBalance));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            startActivity(intent);

        }
            else {
            Intent intent = new Intent(getActivity(), BuyPlanActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(MainActivity.ACCESS_TOKEN_KEY, mToken);
            bundle.putString(HomeActivity.PLAN_ID, plans.get(position).id);
            intent.putExtras(bundle);
            // Started through the host activity rather than the fragment, so the result with
            // request code 80 is delivered to the activity's onActivityResult.
            getActivity().startActivityForResult(intent,80);
        }
    }

    /**
     * Can be called again to refresh. A balance request that is still pending is cancelled first,
     * so only one answer updates the text. The placeholder shows while the request runs, and the
     * parser reset drops whatever pairs the previous request or answer left behind.
     */
    public void getAccountBalance() {
        if (mBalanceConnector!=null){
            mBalanceConnector.cancel(true);
            mBalanceConnector = null;
        }
        mBalanceText.setText(getString(R.string.balanceTitle).concat("  ...  "));
        mJsonParser.reset();
        mBalanceConnector = new Connector(this);
        mJsonParser.addPair("MethodName", "GetUserCredit");
        mJsonParser.addPair("TokenID", mToken);
        mBalanceConnector.execute(mJsonParser.getJSON(),BALANCE_KEY);
    }
}
