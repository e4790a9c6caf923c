/*
 * Shows one planet of a computed chart, with a description pane and an editing pane, and keeps
 * them current while bound to ZodiaComputeService. newInstance stores the index, the chart flag
 * and the layout mode. onCreateView inflates the layout for that mode, hides the pane switch when
 * editing is not enabled, takes the planet from the chart's ZodiaCompute.Builder and calls
 * refreshFragment, which fills every view. The aspect list is natal or transit depending on
 * whether ModeManager reports a dual chart. IncomingHandler refreshes on service notifications.
 * onDetach unregisters and unbinds, then writes edits back to the builder if the edit view reports
 * changes.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.ui.widget.EditPlanetPropertiesView;
import com.pelnedor.AstroTab.ui.widget.OrderedPlanetView;
import com.pelnedor.AstroTab.util.AnimationFactory;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;

import java.lang.ref.WeakReference;

public class PlanetDetailFragment extends Fragment {

    /**
     * Taken from the builder's computed list at the shown index; refreshFragment reads it and
     * passes it to the edit view.
     */
    private Planet planet;

    private TextView mPlanetTitle;

    private ImageView mPlanetIcon;

    private ImageView mPlanetPicture;

    private ImageButton mToDescriptionButton;

    private ImageButton mToEditionButton;

    private ViewSwitcher mViewSwitcherButton;

    private ViewSwitcher mViewSwitcherContent;

    private EditPlanetPropertiesView mEditPlanetView;

    private TextView mStaticText;

    private TextView mPlanetRuler;

    private OrderedPlanetView mOrderedPlanetRulesView;

    private TextView mPlanetAspectView;

    public final static String TAG = PlanetDetailFragment.class.getSimpleName();

    private boolean isSecondary;

    private int orientationConstrains;

    /**
     * Layout mode codes: MULTIPLANE picks the port_cons layout, and every other value the regular
     * one.
     */
    public static final int MULTIPLANE = 1;

    public static final int PAGEVIEWER = 2;

    public static final int UNSPECIFIED = 0;

    private final static String CURRENT_VIEW = "currentButton";

    /**
     * Child index shown by both ViewSwitchers; saved on save and reapplied in onCreateView.
     */
    private int currentButton;

    /**
     * mService is null until connected and after a disconnect; mBound is bindService's result and
     * gates unbinding and handler refreshes.
     */
    private Messenger mService = null;
    boolean mBound;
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
                // Identifies the client, for example "primary PlanetDetailFragment".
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

    /** Creates a new instance of this fragment */
    public static PlanetDetailFragment newInstance(int index, boolean _isSecondary, int orientation) {

        PlanetDetailFragment f = new PlanetDetailFragment();

        Bundle args = new Bundle(); //used to save some values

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
        // The result is kept so onDetach only unbinds a connection that bindService accepted.
        mBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mBound) {
            // The unregister message needs a live Messenger, so it is skipped when not connected,
            // while unbinding still goes ahead.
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

        // Runs whether or not the service was bound; mEditPlanetView is null when no view was
        // created, for example when onCreateView got no container.
        if (mEditPlanetView != null && mEditPlanetView.isPropertiesChanged()) {
            /* Some properties were changed. Update the PlanetList... */
            ZodiaCompute.Builder builder = ZodiaCompute.Builder.getInstance(isSecondary);
            // The list from getComputedPlanets(true) is handed back through setComputedPlanets
            // with false, so the builder takes up the edited properties when the fragment leaves.
            builder.setComputedPlanets(builder.getComputedPlanets(true), false);

            /* Also, reset events if necessary */
            if (mEditPlanetView.isNotificationsChanged()) {
                // Events are cleared only when notification settings changed, not for other
                // property edits.
                builder.clearAllZodiacEvents();
            }
        }
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View root;

        isSecondary = getArguments().getBoolean("secondary");

        // A missing key falls back to MULTIPLANE.
        orientationConstrains = getArguments().getInt("orientation", MULTIPLANE);

        // Without a container no view is built, so mEditPlanetView stays null and the write-back
        // in onDetach is skipped.
        if (container == null) {
            return null;
        }

        switch (orientationConstrains) {
            case MULTIPLANE:
                root = inflater.inflate(R.layout.planet_detail_view_port_cons, container, false);
                break;
            case PAGEVIEWER:
                root = inflater.inflate(R.layout.planet_detail_view, container, false);
                break;
            default:
                root = inflater.inflate(R.layout.planet_detail_view, container, false);
                break;
        }

        findAllViewsById(root);

        // Both switchers get the saved child so the buttons match the content.
        if (savedInstanceState != null) {
            currentButton = savedInstanceState.getInt(CURRENT_VIEW);

            mViewSwitcherButton.setDisplayedChild(currentButton);
            mViewSwitcherContent.setDisplayedChild(currentButton);
        }

        // With editing disabled the pane buttons are hidden, so the content stays on the child
        // restored above, or the first one.
        if (!AppFeatureHelper.isPlanetPropertiesEditable(getActivity())) {
            mViewSwitcherButton.setVisibility(View.GONE);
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


        // First time we load, we refresh the view :
        ZodiaCompute.Builder builder =
                ZodiaCompute.Builder.getInstance(isSecondary);

        // The index must be within the computed planet list; the planet has to be set before
        // refreshFragment, which reads it without a null check.
        planet = builder.getComputedPlanets(true).get(getShownIndex());

        refreshFragment();

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_VIEW, currentButton);
        super.onSaveInstanceState(outState);
    }

    public int getShownIndex() {
        return getArguments().getInt("index", 0);
    }

    public boolean isSecondary() {
        return isSecondary;
    }

    /**
     * The refresh runs between the animation and the button change, so the edit view is filled
     * again from the planet each time the panes flip.
     */
    private void flipDisplay() {
        AnimationFactory.flipTransition(mViewSwitcherContent, AnimationFactory.FlipDirection.LEFT_RIGHT);
        refreshFragment();
        mViewSwitcherButton.showNext();

        currentButton = mViewSwitcherButton.getDisplayedChild();
        mViewSwitcherContent.setDisplayedChild(currentButton);
    }

    private void findAllViewsById(View root) {
        mPlanetPicture = (ImageView) root.findViewById(R.id.PlanetPicture);
        mPlanetIcon = (ImageView) root.findViewById(R.id.PlanetIcon);
        mPlanetTitle = (TextView) root.findViewById(R.id.PlanetTitle);
        mViewSwitcherButton = (ViewSwitcher) root.findViewById(R.id.viewSwitcherButton);
        mToDescriptionButton = (ImageButton) root.findViewById(R.id.toDescription);
        mToEditionButton = (ImageButton) root.findViewById(R.id.toEdition);
        mViewSwitcherContent = (ViewSwitcher) root.findViewById(R.id.viewSwitcherContent);
        mEditPlanetView = (EditPlanetPropertiesView) root.findViewById(R.id.editPlanetPropertiesView);
        mStaticText = (TextView) root.findViewById(R.id.PlanetStaticText);
        mPlanetRuler = (TextView) root.findViewById(R.id.PlanetRuler);
        mOrderedPlanetRulesView = (OrderedPlanetView) root.findViewById(R.id.PlanetRules);
        mPlanetAspectView = (TextView) root.findViewById(R.id.PlanetAspects);
    }

    /**
     * Has no null guards, so it needs the views from onCreateView and a planet; the handler checks
     * getView() for this reason.
     */
    public void refreshFragment() {
        /* Tell the display helper which chart is shown */
        DisplayHelper.setSecondary(isSecondary);

        // The edit view is enabled and then given the planet and chart flag, which fill its
        // fields.
        mEditPlanetView.setEnabled(true);
        /* Pre-fill fields with values from the Planet object */
        mEditPlanetView.setParameters(planet, isSecondary);

        mPlanetTitle.setText(planet.getName());

        mPlanetIcon.setImageBitmap(DisplayHelper.getPlanetDrawable(getActivity(), planet));
        mPlanetIcon.setColorFilter(planet.getPaint().getColorFilter());

        // A result of 0 means there is no picture, so the ImageView is hidden; any other value is
        // shown as a drawable resource.
        int res = DisplayHelper.getPlanetPicture(planet);
        if (res != 0) {
            mPlanetPicture.setVisibility(View.VISIBLE);
            mPlanetPicture.setImageResource(res);
        } else {
            mPlanetPicture.setVisibility(View.GONE);
        }

        // Description view //
        mStaticText.setText(DisplayHelper.DiplayStaticText(getActivity().getResources(), planet));

        try {
            // getRuler() indexes the planets name array; an index out of range logs an error and
            // leaves the ruler text unchanged.
            String ruler = getResources().getStringArray(R.array.planets)[planet.getRuler()];
            mPlanetRuler.setText(getString(R.string.planet_ruler, planet.getName(), ruler));
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, "planet ruler not defined");
        }

        mOrderedPlanetRulesView.setType(4);
        // The rules view is built around this planet and lists the planets from getRuledPlanets().
        mOrderedPlanetRulesView.setContainer(planet);
        mOrderedPlanetRulesView.showBadge(true);
        mOrderedPlanetRulesView.setPlanets(planet.getRuledPlanets(), true);

        // The result comes from the Builder for the planet's own chart flag, not from this
        // fragment's isSecondary.
        ZodiaCompute.ResultContainer zc =
                ZodiaCompute.Builder.getInstance(planet.isSecondary()).getResult();
        StringBuilder string = new StringBuilder();

        // Natal aspects for a single chart, transit aspects for a dual chart
        if (!ModeManager.getInstance().isDualChart()) {
            string.append(DisplayHelper.DisplayAspectList(getResources(), zc.getNatalAspects(), planet));
        } else {
            string.append(DisplayHelper.DisplayTransitList(getResources(), zc.getTransitAspects(), planet));
        }
        mPlanetAspectView.setText(string);
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep it reachable, and messages for a
     * collected fragment are ignored.
     */
    static class IncomingHandler extends Handler {
        private WeakReference<PlanetDetailFragment> mFrag;

        IncomingHandler(PlanetDetailFragment aFragment) {
            mFrag = new WeakReference<PlanetDetailFragment>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFrag != null) {
                PlanetDetailFragment theFrag = mFrag.get();
                if (theFrag != null) {
                    switch (msg.what) {
                            // Codes 8 and 9 both refresh, and only while still bound and a view
                            // exists; other codes go to the default Handler.
                            case ZodiaComputeService.MSG_NOTIF_PRIMARY:
                                if (theFrag.mBound && theFrag.getView() != null) {
                                    theFrag.refreshFragment();
                                }
                                break;
                            case ZodiaComputeService.MSG_NOTIF_SECONDARY:
                                if (theFrag.mBound && theFrag.getView() != null) {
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
