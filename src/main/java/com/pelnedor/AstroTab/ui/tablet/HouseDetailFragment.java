/*
 * Shows one astrological house of a computed chart and keeps it current while bound to
 * ZodiaComputeService. newInstance puts the house index, the primary/secondary chart flag and a
 * layout mode into the argument Bundle. onCreateView reads them, inflates the matching layout,
 * takes the house from the ZodiaCompute.Builder for that chart and fills the views. onAttach binds
 * the service, and the connection registers mMessenger as a client; IncomingHandler then calls
 * refreshFragment on each chart notification while bound. onDetach unregisters and unbinds. Two
 * ViewSwitchers flip together between two panes, and the shown pane's index survives recreation.
 */
package com.pelnedor.AstroTab.ui.tablet;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.House;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.ui.widget.OrderedPlanetView;
import com.pelnedor.AstroTab.util.AnimationFactory;

import java.lang.ref.WeakReference;

public class HouseDetailFragment extends Fragment {

    public final static String TAG = HouseDetailFragment.class.getSimpleName();
    /**
     * Layout mode codes passed as newInstance's orientation: MULTIPLANE selects the port_cons
     * layout, and every other value, UNSPECIFIED included, selects the regular layout.
     */
    public static final int MULTIPLANE = 1;

    public static final int PAGEVIEWER = 2;

    public static final int UNSPECIFIED = 0;

    /**
     * Set from the arguments in onCreateView; chooses which Builder instance supplies the house
     * and planets, and tags the register message.
     */
    private boolean isSecondary;

    private int orientationConstrains;

    private House house;
    private PlanetList planets;

    private TextView mHouseName;

    private TextView mHouseMeaning;

    private TextView mHouseStaticText;

    private ViewSwitcher mViewSwitcherButton;

    private ViewSwitcher mViewSwitcherContent;

    private ImageButton mToDescriptionButton;

    private ImageButton mToEditionButton;

    private TextView mHouseRuler;

    private final static String CURRENT_VIEW = "currentButton";

    /**
     * Child index shown by both ViewSwitchers; saved under CURRENT_VIEW and reapplied to both in
     * onCreateView.
     */
    private int currentButton;

    private CheckBox mCheckBoxHighlight;

    private OrderedPlanetView mOrderedPlanetView;

    /**
     * Null until onServiceConnected and again after a disconnect; mBound holds bindService's
     * result and gates both unbinding and refreshes from the handler.
     */
    private Messenger mService = null;
    boolean mBound;
    /**
     * Sent as replyTo on register and unregister so the service can post notifications back to
     * IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            mService = new Messenger(service);

            try {
                // register this fragment as a client of the service
                Message msg = Message.obtain(null, ZodiaComputeService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;

                Bundle b = new Bundle();
                // Labels the client with its chart and class name, for example "secondary
                // HouseDetailFragment".
                b.putString("class", (isSecondary ? "secondary" : "primary") + " " + TAG);

                msg.setData(b);

                mService.send(msg);

            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do
                // anything with it
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /* Creates a new instance of this fragment */
    public static HouseDetailFragment newInstance(int index, boolean _isSecondary, int orientation) {

        HouseDetailFragment f = new HouseDetailFragment();

        Bundle args = new Bundle();

        args.putInt("index", index);
        args.putBoolean("secondary", _isSecondary);
        args.putInt("orientation", orientation);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Intent intent = new Intent(activity, ZodiaComputeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the returned flag lets
        // onDetach unbind only a connection that was made.
        mBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mBound) {
            // Unregistering needs a live Messenger, so it is skipped before the first connection
            // and after a disconnect, while unbinding still happens.
            if (mService != null) {
                try {
                    // unregister this fragment from the service
                    Message msg = Message.obtain(null, ZodiaComputeService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            getActivity().unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState){
        View root = null;

        isSecondary = getArguments().getBoolean("secondary");

        // A missing key falls back to MULTIPLANE.
        orientationConstrains = getArguments().getInt("orientation", MULTIPLANE);

        // With no parent container there is nothing to show, but the arguments are already read,
        // so isSecondary is set even in this case.
        if (container == null) {
            return null;
        }

        switch (orientationConstrains) {
            case MULTIPLANE:
                root = inflater.inflate(R.layout.house_detail_view_port_cons, container, false);
                break;
            case PAGEVIEWER:
                root = inflater.inflate(R.layout.house_detail_view, container, false);
                break;
            default:
                root = inflater.inflate(R.layout.house_detail_view, container, false);
                break;
        }
        findAllViewsById(root);

        ZodiaCompute.Builder builder = ZodiaCompute.Builder.getInstance(isSecondary);

        if (!isSecondary)
            house = builder.getComputedHouses().get(getShownIndex());
        else {
            // For the secondary chart, houses come from the opposite ZodiaCompute; any exception
            // there falls back to this builder's own computed houses at the same index.
            try {
                house = builder.getOppositeZodiaCompute().getHouses().get(getShownIndex());
            } catch (Exception e) {
                Log.w(TAG, "could not get opposite houses");
                house = builder.getComputedHouses().get(getShownIndex());
            }
        }

        // Both switchers get the same saved child so the buttons and the content stay in step.
        if (savedInstanceState != null) {
            currentButton = savedInstanceState.getInt(CURRENT_VIEW);

            mViewSwitcherButton.setDisplayedChild(currentButton);
            mViewSwitcherContent.setDisplayedChild(currentButton);
        }

        mToDescriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipDisplay();
            }
        });

        mToEditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipDisplay();
            }
        });

        mHouseName.setText(house.getName());
        // The same shown index selects the title and the static text, so it must be within both
        // string arrays as well as the house list.
        mHouseMeaning.setText(getResources().getStringArray(R.array.HouseTitle)[getShownIndex()]);
        mHouseStaticText.setText(getResources().getStringArray(R.array.HouseStaticDesc)[getShownIndex()]);

        mOrderedPlanetView.setType(3);
        mOrderedPlanetView.setContainer(house);
        mOrderedPlanetView.showBadge(true);

        // Fetched once here; every later refreshFragment call redraws from this stored reference.
        planets = builder.getComputedPlanets(true);

        refreshFragment();

        // The state is set before the listener is attached, so filling in the initial value does
        // not call setFocus.
        mCheckBoxHighlight.setChecked(house.isFocused());

        mCheckBoxHighlight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // upon checking the box, we set the focus
                house.setFocus(isChecked);
            }
        });

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_VIEW, currentButton);
        super.onSaveInstanceState(outState);
    }


    public int getShownIndex() {
        // Falls back to 0 when no index was given.
        return getArguments().getInt("index", 0);
    }

    public boolean isSecondary() {
        return isSecondary;
    }

    private void findAllViewsById(View root) {
        mHouseName = (TextView) root.findViewById(R.id.HouseName);
        mViewSwitcherButton = (ViewSwitcher) root.findViewById(R.id.viewSwitcherButton);
        mViewSwitcherContent = (ViewSwitcher) root.findViewById(R.id.viewSwitcherContent);
        mToDescriptionButton = (ImageButton) root.findViewById(R.id.toDescription);
        mToEditionButton = (ImageButton) root.findViewById(R.id.toEdition);
        mHouseMeaning = (TextView) root.findViewById(R.id.HouseMeaning);
        mHouseStaticText = (TextView) root.findViewById(R.id.HouseStaticText);
        mHouseRuler = (TextView) root.findViewById(R.id.HouseRuler);
        mCheckBoxHighlight = (CheckBox) root.findViewById(R.id.CheckBoxHighlight);
        mOrderedPlanetView = (OrderedPlanetView) root.findViewById(R.id.orderedPlanetView);
    }

    /**
     * The content is animated to its other child, the button switcher advances, and the content is
     * then set to the button's index so both agree; with two children, starting at 0 both end at
     * 1.
     */
    private void flipDisplay() {
        AnimationFactory.flipTransition(mViewSwitcherContent, AnimationFactory.FlipDirection.LEFT_RIGHT);
        mViewSwitcherButton.showNext();

        currentButton = mViewSwitcherButton.getDisplayedChild();
        mViewSwitcherContent.setDisplayedChild(currentButton);
    }

    public void refreshFragment() {
        try {

            // A refresh can arrive from the handler before onCreateView has set the views, house
            // or planets; the resulting NullPointerException is logged and the refresh is skipped.
            mOrderedPlanetView.setPlanets(planets, true);

            // house.getRuler() is used as an index into the planets name array.
            mHouseRuler.setText(
                    getString(
                            R.string.house_ruler,
                            house.getName(),
                            getResources().getStringArray(R.array.planets)[house.getRuler()]));

        } catch (NullPointerException e) {
            Log.w(TAG, "refresh failed : " + e);
        }
    }

    /**
     * Holds the fragment only weakly, so a pending message does not keep it reachable; messages
     * for a collected fragment are dropped.
     */
    static class IncomingHandler extends Handler {
        private WeakReference<HouseDetailFragment> mFrag;

        IncomingHandler(HouseDetailFragment aFragment) {
            mFrag = new WeakReference<HouseDetailFragment>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFrag != null) {
                HouseDetailFragment theFrag = mFrag.get();
                if (theFrag != null) {
                    // Both chart notifications trigger the same refresh, and only while bound; any
                    // other code goes to the default Handler.
                    switch (msg.what) {
                            case ZodiaComputeService.MSG_NOTIF_PRIMARY:
                                if (theFrag.mBound) {
                                    theFrag.refreshFragment();
                                }
                                break;
                            case ZodiaComputeService.MSG_NOTIF_SECONDARY:
                                if (theFrag.mBound) {
                                    theFrag.refreshFragment();
                                }
                                break;
                        default:
                            super.handleMessage(msg);
                    }
                }
            }
        }
    }

}
