/*
 * Shows statistics for the computed chart: vertical bar graphs of planets, a sign bar graph, an
 * aspect view and the dominant "signature" sign for one or two charts. On start the fragment binds
 * to ZodiaComputeService and registers its own Messenger as the reply target. The service's
 * primary and secondary notifications reach IncomingHandler, which calls refresh while bound, and
 * onStop unregisters before it unbinds. onCreateView finds the views and initialises the graphs
 * from ZodiaCompute planet lists according to ModeManager's dual-chart flag, then calls refresh,
 * which rewrites the labels and updates each graph. getSignature weights planets by id to pick the
 * dominant element and type, then the sign that has both.
 */
package com.pelnedor.AstroTab.ui.phone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.SettingsDbManager;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.ui.widget.HorizontalBarGraphView;
import com.pelnedor.AstroTab.ui.widget.TextAspectView;
import com.pelnedor.AstroTab.ui.widget.VerticalBarGraphView;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChartStatFragment extends Fragment {
    public final static String TAG = ChartStatFragment.class.getSimpleName();

    /**
     * Set when the service connects and cleared on disconnect; onStop sends the unregister message
     * only while it is non-null.
     */
    private Messenger mService = null;

    private Intent intentZodiaComputeService;

    private TextView mChartLabel;
    private TextView mPrimarySignatureLabel;
    private TextView mSecondarySignatureLabel;

    private VerticalBarGraphView mPrimaryBarGraph;
    private VerticalBarGraphView mSecondaryBarGraph;
    private HorizontalBarGraphView mSignBarGraphView;
    private TextAspectView mTextAspectView;

    private AdView mAdview;
    /**
     * True between a successful bindService in onStart and the unbind in onStop; IncomingHandler
     * ignores notifications while it is false.
     */
    boolean mBound;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built here so the intent exists before onStart binds with it.
        this.intentZodiaComputeService = new Intent(activity, ZodiaComputeService.class);
    }

    /**
     * Class for interacting with the main interface of the service.
     */

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Wraps the binder so messages can be sent to the service; the registration carries
            // mMessenger as replyTo so the service knows where to send chart notifications.
            mService = new Messenger(service);
            try {
                // register this client with the service
                Message msg = Message.obtain(null, ZodiaComputeService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // bindService returns false when the service cannot be bound; mBound then stays false, so
        // onStop neither unregisters nor unbinds.
        mBound = getActivity().bindService(intentZodiaComputeService, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mBound) {
            // Unregistering only happens once onServiceConnected has set mService. Unregistration
            // (what 2) uses the same replyTo messenger as registration.
            if (mService != null) {
                try {
                    // unregister this client from the service
                    Message msg = Message.obtain(null, ZodiaComputeService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service
                    // has crashed.
                }
            }
            // Detach our existing connection.
            getActivity().unbindService(mConnection);
            // Cleared after unbinding so a second onStop without a new onStart does nothing, and
            // so the handler drops any late notifications.
            mBound = false;
        }
    }

    /**
     * Static, with only a weak reference to the fragment, so a queued message does not keep a
     * destroyed fragment alive; once the fragment is collected, messages become no-ops.
     */
    static class IncomingHandler extends Handler {

        private WeakReference<ChartStatFragment> mFrag;

        IncomingHandler(ChartStatFragment aFragment) {
            mFrag = new WeakReference<ChartStatFragment>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if(mFrag != null) {
                ChartStatFragment theFrag = mFrag.get();
                // Both notification kinds trigger the same full refresh, which redraws primary and
                // secondary data alike.
                if (theFrag != null && theFrag.mBound) {
                    switch (msg.what) {
                        case ZodiaComputeService.MSG_NOTIF_PRIMARY:
                            if (theFrag.mBound) {
                                theFrag.refresh();
                            }
                            break;
                        case ZodiaComputeService.MSG_NOTIF_SECONDARY:
                            if (theFrag.mBound) {
                                theFrag.refresh();
                            }
                            break;
                        default:
                            super.handleMessage(msg);
                    }
                }
            }
        }
    }

    // Target we publish for clients to send messages to IncomingHandler.
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    public static ChartStatFragment newInstance(Context aContext) {
        ChartStatFragment f = new ChartStatFragment();

        Bundle args = new Bundle();
        // The mode number is used directly as the index into the stat_view_title array, so each
        // non-negative mode needs a title at that position.
        int title_id = ModeManager.getInstance().getMode();
        String[] stat_view_titles = aContext.getResources().getStringArray(R.array.stat_view_title);
        // fall back to the first title when the mode is negative
        if(title_id < 0) {
            title_id = 0;
        }
        args.putString("title", stat_view_titles[title_id]);
        // The title and TAG arguments are for whoever hosts the fragment; nothing in this class
        // reads them back.
        args.putString("TAG", TAG);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chart_stat_view, container, false);
        findAllViewsById(v);

        // When ads are off the view is set to GONE rather than left empty, so it takes no layout
        // space.
        if (AppFeatureHelper.isAdvertisementDisplayed(getActivity())) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdview.loadAd(adRequest);
            mAdview.setVisibility(View.VISIBLE);
        } else {
            mAdview.setVisibility(View.GONE);
        }

        // Builder instance false is the primary chart and instance true the secondary;
        // getSignature uses the same flag to pick its chart.
        PlanetList mPlanetList = ZodiaCompute.Builder.getInstance(false).getComputedPlanets(true);
        PlanetList mDisplayPlanetList = new PlanetList();
        // only planets with an id up to 9 are shown on the graph
        for (Planet planet : mPlanetList){
            if(planet.getId() <= 9){
                mDisplayPlanetList.add(planet);
            }
        }
        // For example, planets with ids 0 to 12 would leave ten bars here, for ids 0 to 9.
        mPrimaryBarGraph.initGraph(mDisplayPlanetList);
        ModeManager modeManager = ModeManager.getInstance();
        // The secondary graph is only initialised in dual-chart mode; refresh likewise only
        // updates it in that mode.
        if(modeManager.isDualChart()) {
            PlanetList secondList = ZodiaCompute.Builder.getInstance(true).getComputedPlanets(true);
            PlanetList secondDisplay = new PlanetList();
            for(Planet planet : secondList) {
                if(planet.getId() <= 9) {
                    secondDisplay.add(planet);
                }
            }
            mSecondaryBarGraph.initGraph(secondDisplay);
            mSecondaryBarGraph.setVisibility(View.VISIBLE);
        }
        else {
            mSecondaryBarGraph.setVisibility(View.GONE);
        }
        // The sign graph is the opposite case: it is shown only for a single chart, and it is fed
        // the unfiltered primary list rather than ids up to 9.
        if(!modeManager.isDualChart()) {
            mSignBarGraphView.initGraph(ZodiaCompute.Builder.getInstance(false).getComputedPlanets(true));
            mSignBarGraphView.setVisibility(View.VISIBLE);
        }
        else {
            mSignBarGraphView.setVisibility(View.GONE);
        }
        mTextAspectView.initView();

        // Fills the labels and graphs once at creation; later redraws come from service
        // notifications.
        refresh();
        
        return v;
    }
    
    /**
     * Returns the sign whose element and type both match the chart's highest-scoring element and
     * type, or null when no sign has that pair. isSecondary chooses which computed chart is
     * scored.
     */
    private Sign getSignature(boolean isSecondary) {
        PlanetList tmpList = ZodiaCompute.Builder.getInstance(isSecondary).getComputedPlanets(true);
        // A fresh sign list is built on each call and passed to SettingsDbManager.readFromDB
        // before the planets are tested against it.
        ArrayList<Sign> tmpSignList = Sign.getSignsArray(getActivity());
        (new SettingsDbManager(getActivity())).readFromDB(tmpSignList);
        
        // Arrays.asList gives fixed-size lists whose set calls still work; the four element slots
        // and three type slots line up by index with Sign.ELEMENT and Sign.TYPE.
        List<Integer> tmpElementScore = Arrays.asList(0, 0, 0, 0);
        List<Integer> tmpTypeScore = Arrays.asList(0, 0, 0);
        
        // Each planet adds its weight to the element and type of every sign it lies inside.
        for (Planet planet : tmpList) {
            for (Sign sign : tmpSignList) {
                if(planet.isInside(sign)) {
                    // weight of the planet in the element and type scores
                    int tmpScoreToAdd = 0;
                    // Weights: ids 0, 1 and ASC score 4; ids 2 to 4 score 3; ids 5, 6 and MC score
                    // 2; ids 7 to 9 score 1; any other id adds 0. For instance, a planet with id 3
                    // inside a sign adds 3 to that sign's element slot and 3 to its type slot.
                    if(planet.getId() == 0 ||
                            planet.getId() == 1 ||
                            planet.getId() == Planet.ASC ) {
                        tmpScoreToAdd = 4;
                    }
                    if(planet.getId() == 2 ||
                            planet.getId() == 3 ||
                            planet.getId() == 4) {
                        tmpScoreToAdd = 3;
                    }
                    if(planet.getId() == 5 ||
                            planet.getId() == 6 ||
                            planet.getId() == Planet.MC) {
                        tmpScoreToAdd = 2;
                    }
                    if(planet.getId() == 7 ||
                            planet.getId() == 8 ||
                            planet.getId() == 9) {
                        tmpScoreToAdd = 1;
                    }
                    int index;
                    for (index = 0; index < tmpElementScore.size(); index++) {
                        if (sign.element.equals(Sign.ELEMENT[index])) {
                            Integer tmpCurrent = tmpElementScore.get(index);
                            tmpCurrent += tmpScoreToAdd;
                            tmpElementScore.set(index, tmpCurrent);
                        }
                    }
                    for (index = 0; index < tmpTypeScore.size(); index++) {
                        if (sign.type.equals(Sign.TYPE[index])) {
                            Integer tmpCurrent = tmpTypeScore.get(index);
                            tmpCurrent += tmpScoreToAdd;
                            tmpTypeScore.set(index, tmpCurrent);
                        }
                    }
                }
            }
        }
        int signatureElement = 0;
        int signatureType = 0;
        int index;
        // Collections.max is recomputed on each pass, and any index equal to the maximum replaces
        // the previous pick. Ties therefore resolve to the highest index, and all-zero scores pick
        // the last element and the last type.
        for (index = 0; index < tmpElementScore.size(); index++) {
            if (tmpElementScore.get(index) == Collections.max(tmpElementScore)) {
                signatureElement = index;
            }
        }
        for (index = 0; index < tmpTypeScore.size(); index++) {
            if (tmpTypeScore.get(index) == Collections.max(tmpTypeScore)) {
                signatureType = index;
            }
        }
        // Searches the same list that was passed to readFromDB for the first sign with the winning
        // element and type.
        for (Sign S : tmpSignList) {
            if (S.element.equals(Sign.ELEMENT[signatureElement])){
                if (S.type.equals(Sign.TYPE[signatureType])) {
                    // the sign matching both the dominant element and type
                    Log.i("signature", S.getName());
                    return S;
                }
            }
        }
        return null;
    }

    private void refresh() {
        // Notifications can arrive after the fragment is detached, and getActivity and getString
        // need it attached, so nothing is done then.
        if (isAdded()) {
            mChartLabel.setText(DisplayHelper.DisplayChartHeader(getActivity()));

            // In timed mode both signature labels are hidden and getSignature is not run.
            if (!ModeManager.getInstance().isTimed()) {
                // getSignature runs on every refresh, rebuilding the sign list and reading the
                // settings database each time.
                mPrimarySignatureLabel.setText("Signature : " + getString(R.string.sign_selection_text, getSignature(false).getName()));
                mPrimarySignatureLabel.setVisibility(View.VISIBLE);
                if (ModeManager.getInstance().isDualChart()) {
                    mSecondarySignatureLabel.setText("Signature : " + getString(R.string.sign_selection_text, getSignature(true).getName()));
                    mSecondarySignatureLabel.setVisibility(View.VISIBLE);
                } else {
                    mSecondarySignatureLabel.setVisibility(View.GONE);
                }
            } else {
                mPrimarySignatureLabel.setVisibility(View.GONE);
                mSecondarySignatureLabel.setVisibility(View.GONE);
            }

            mPrimaryBarGraph.update();

            // The secondary graph is only updated in dual mode, matching how onCreateView
            // initialises it.
            if (ModeManager.getInstance().isDualChart()) {
                mSecondaryBarGraph.update();
            }
            mSignBarGraphView.update();
            mTextAspectView.update();
        }
    }

    /**
     * Must run before any view field is used; onCreateView calls it right after inflating.
     */
    private void findAllViewsById(View aContentView) {
        this.mChartLabel = (TextView) aContentView.findViewById(R.id.ChartLabel);
        this.mPrimarySignatureLabel = (TextView) aContentView.findViewById(R.id.PrimarySignatureLabel);
        this.mSecondarySignatureLabel = (TextView) aContentView.findViewById(R.id.SecondarySignatureLabel);
        this.mPrimaryBarGraph = (VerticalBarGraphView) aContentView.findViewById(R.id.PrimaryBarGraphView);
        this.mSecondaryBarGraph = (VerticalBarGraphView) aContentView.findViewById(R.id.SecondaryBarGraphView);
        this.mSignBarGraphView = (HorizontalBarGraphView) aContentView.findViewById(R.id.SignBarGraphView);
        this.mTextAspectView = (TextAspectView) aContentView.findViewById(R.id.TextAspectView);

        this.mAdview = (AdView) aContentView.findViewById(R.id.adPlanet);
    }
}
