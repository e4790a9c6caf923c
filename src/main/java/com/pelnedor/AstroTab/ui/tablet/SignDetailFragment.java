/*
 * Shows the detail of one zodiac sign on a tablet: its image, name and fixed description, the
 * planets of the primary chart (and of the secondary chart when asked) placed against that sign,
 * and a color picker for the sign. The fragment binds to ZodiaComputeService when attached and
 * registers its own Messenger as a client once the connection arrives. When the service sends a
 * notification, the planet views are refreshed. Its arguments come only from newInstance, and one
 * switcher index is kept across recreation so the button and the content stay on the same page.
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
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.Sign;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.SettingsDbManager;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.ui.SingleChoiceDialogFragment;
import com.pelnedor.AstroTab.ui.widget.OrderedPlanetView;
import com.pelnedor.AstroTab.util.AnimationFactory;
import com.pelnedor.AstroTab.util.DisplayHelper;

import java.lang.ref.WeakReference;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.widget.AmbilWarnaPrefWidgetView;

public class SignDetailFragment extends Fragment {

    /**
     * Layout modes read from the "orientation" argument. MULTIPLANE picks the constrained layout,
     * and it is also the default when the argument is absent.
     */
    public static final int UNSPECIFIED = 0;
    public static final int MULTIPLANE = 1;
    public static final int PAGEVIEWER = 2;

    /**
     * Bundle key under which onSaveInstanceState stores currentButton.
     */
    private static final String CURRENT_VIEW = "currentButton";
    public static final String TAG = SignDetailFragment.class.getSimpleName();

    /**
     * Index of the child shown by both ViewSwitchers. flipDisplay and restored state set it, and
     * it is saved for recreation.
     */
    private int currentButton;
    private boolean isSecondary;
    private int orientationConstrains;
    private Sign sign;
    private PlanetList primaryPlanets;
    private PlanetList secondaryPlanets;
    /**
     * Holds the result of bindService in onAttach. onDetach unbinds only when it is true, and the
     * handler refreshes only when it is true.
     */
    boolean mBound;
    private Messenger mService = null;
    /**
     * Reply address sent to the service on register and unregister. Its handler holds this
     * fragment only weakly.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Built in onCreateView after the color widget's listener is set. The listener can only fire
     * once the view is returned and shown, by which time the dialog exists.
     */
    private AmbilWarnaDialog mAmbilWarnaDialog;

    /*
       ********************************************
       *                  views                      *
       *******************************************
     */
    private ImageButton mToDescriptionButton;
    private ImageButton mToEditionButton;
    private ImageView mSignImage;
    private TextView mSignName;
    private TextView mHouseStaticText;
    private ViewSwitcher mViewSwitcherContent;
    private ViewSwitcher mViewSwitcherButton;
    private OrderedPlanetView mPrimaryPlanetView;
    private OrderedPlanetView mSecondaryPlanetView;
    private AmbilWarnaPrefWidgetView mColorWidget;

    /**
     * The arguments set here are read back in onCreateView and getShownIndex. The orientation
     * value is compared against UNSPECIFIED, MULTIPLANE and PAGEVIEWER.
     */
    public static SignDetailFragment newInstance(int index, boolean _isSecondary, int orientation) {
        SignDetailFragment f = new SignDetailFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putBoolean("secondary", _isSecondary);
        args.putInt("orientation",orientation);            // 1 = portrait 2 = landscape
        f.setArguments(args);
        return f;
    }
/*
internal communication
 */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Binding is asynchronous, so mService is only usable from here on. The register message
        // carries replyTo so the service can send notifications back, plus a label such as
        // "secondary SignDetailFragment". If send throws, the fragment stays bound but never
        // registers.
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mService = new Messenger(service);
            try {
                // register this fragment as a client of the service
                Message msg = Message.obtain(null, ZodiaComputeService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                Bundle b = new Bundle();
                b.putString("class", (isSecondary?"secondary":"primary")+" " + TAG);
                msg.setData(b);
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }

        // Clearing mService makes onDetach skip the unregister message.
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Intent intent = new Intent(activity, ZodiaComputeService.class);
        mBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering needs a live messenger, so it is skipped when the connection never
        // arrived. Unbinding happens either way.
        if (mBound) {
            // If we have received the service, and hence registered...
            if (mService != null) {
                try {
                    // unregister this fragment from the service
                    Message msg = Message.obtain(null, ZodiaComputeService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                }
            }
            getActivity().unbindService(mConnection);
            mBound = false;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both arguments are read before the container check, so isSecondary is set even when no
        // view is built.
        isSecondary = getArguments().getBoolean("secondary");
        orientationConstrains = getArguments().getInt("orientation", MULTIPLANE);


        // With no container, no view fields are found. A later refreshFragment then hits null
        // views, and its catch logs that.
        if (container == null) {
            return null;
        }

        View root = null;
        // MULTIPLANE inflates sign_detail_view_port_cons. PAGEVIEWER, UNSPECIFIED and any other
        // value inflate sign_detail_view.
        switch (orientationConstrains) {
            case MULTIPLANE:
                root = inflater.inflate(R.layout.sign_detail_view_port_cons, container, false);
                break;
            case PAGEVIEWER:
                root = inflater.inflate(R.layout.sign_detail_view, container, false);
                break;
            case UNSPECIFIED: default:
                root = inflater.inflate(R.layout.sign_detail_view, container, false);
                break;
        }

        /*
        *findviews
        */
        findAllViewsById(root);

        // The same index selects the Sign and the entries of the SignInfo and SignStaticDesc
        // arrays. Those arrays must therefore follow the order of Sign.getSignsArray.
        sign = Sign.getSignsArray(getActivity()).get(getShownIndex());

        // Both switchers are set to the saved index so the button and the content show matching
        // children after recreation.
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


        mSignImage.setImageBitmap(DisplayHelper.getSignDrawable(getResources(), sign));
        mSignImage.setColorFilter(sign.getPaint().getColorFilter());

        mSignName.setText(getResources().getStringArray(R.array.SignInfo)[getShownIndex()]);
        mHouseStaticText.setText(getResources().getStringArray(R.array.SignStaticDesc)[getShownIndex()]);

        /*
         * Planet View
         */

        primaryPlanets = ZodiaCompute.Builder.getInstance(false).getComputedPlanets(true);
        mPrimaryPlanetView.setType(2);
        mPrimaryPlanetView.setContainer(sign);
        mPrimaryPlanetView.showBadge(true);
        mPrimaryPlanetView.setPlanets(primaryPlanets, true);

        // Only a secondary fragment shows and fills the second planet view. Otherwise the view is
        // GONE and secondaryPlanets stays null, and refreshFragment also skips it in that case.
        if (isSecondary) {
            mSecondaryPlanetView.setVisibility(View.VISIBLE);
            secondaryPlanets = ZodiaCompute.Builder.getInstance(true).getComputedPlanets(true);
            mSecondaryPlanetView.setType(2);
            mSecondaryPlanetView.setContainer(sign);
            mSecondaryPlanetView.showBadge(true);
            mSecondaryPlanetView.setPlanets(secondaryPlanets, true);
        } else {
            mSecondaryPlanetView.setVisibility(View.GONE);
        }

        /*
        * color selection
        */
        mColorWidget.setBackgroundColor(sign.getColor());
        mColorWidget.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAmbilWarnaDialog.show();
            }
        });

        mAmbilWarnaDialog = new AmbilWarnaDialog(getActivity(), sign.getColor(), new AmbilWarnaDialog.OnAmbilWarnaListener() {

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                SingleChoiceDialogFragment choiceDialog = SingleChoiceDialogFragment.newInstance(sign, color);
                choiceDialog.show(getFragmentManager(), "choiceList");
                sign.setColor(color);
                mColorWidget.setBackgroundColor(color);
                new SettingsDbManager(getActivity()).writeToDB(sign, "name", sign.name);
            }
        });

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_VIEW, currentButton);
        super.onSaveInstanceState(outState);
    }

    /**
     * @return index of the shown position
     */
    public int getShownIndex() {
        // Falls back to index 0 if the argument is missing.
        return getArguments().getInt("index", 0);
    }

    public boolean isSecondary() {
        return isSecondary;
    }

    /**
     * Each cast assumes the inflated layout holds that id with that widget type. An id missing
     * from the layout leaves the field null.
     */
    private void findAllViewsById(View root) {
        mSignImage = (ImageView) root.findViewById(R.id.SignImage);
        mViewSwitcherButton = (ViewSwitcher) root.findViewById(R.id.viewSwitcherButton);
        mViewSwitcherContent = (ViewSwitcher) root.findViewById(R.id.viewSwitcherContent);
        mToDescriptionButton = (ImageButton) root.findViewById(R.id.toDescription);
        mToEditionButton = (ImageButton) root.findViewById(R.id.toEdition);
        mSignName = (TextView) root.findViewById(R.id.SignName);
        mHouseStaticText = (TextView) root.findViewById(R.id.HouseStaticText);
        mPrimaryPlanetView = (OrderedPlanetView) root.findViewById(R.id.PrimaryPlanetView);
        mSecondaryPlanetView = (OrderedPlanetView) root.findViewById(R.id.SecondaryPlanetView);
        mColorWidget = (AmbilWarnaPrefWidgetView) root.findViewById(R.id.ambilWarnaPrefWidgetView);
    }

    /**
     * The content flip is animated first. Then the button switcher advances and its new index is
     * copied to the content switcher, so both agree. With two children, showNext wraps: showing 1,
     * a click gives 0, and currentButton becomes 0.
     */
    private void flipDisplay() {

        AnimationFactory.flipTransition(mViewSwitcherContent, AnimationFactory.FlipDirection.LEFT_RIGHT);
        mViewSwitcherButton.showNext();
        currentButton = mViewSwitcherButton.getDisplayedChild();
        mViewSwitcherContent.setDisplayedChild(currentButton);
    }

    /**
     * Static, and holding a WeakReference, so queued service messages do not keep a destroyed
     * fragment reachable.
     */
    static class IncomingHandler extends Handler { // Handler of incoming messages from the service.
        private WeakReference<SignDetailFragment> mFrag;

        IncomingHandler(SignDetailFragment aFragment) {
            mFrag = new WeakReference<SignDetailFragment>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment has been collected are dropped silently.
            if(mFrag != null) {
                SignDetailFragment theFrag = mFrag.get();
                if (theFrag != null) {
                    switch (msg.what) {
                        // Primary and secondary notifications both refresh the whole fragment, but
                        // only while it is bound.
                        case ZodiaComputeService.MSG_NOTIF_PRIMARY:
                        case ZodiaComputeService.MSG_NOTIF_SECONDARY:
                            // planet positions were computed or changed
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

    /**
     * Passes the lists fetched in onCreateView to the views again; no new lists are requested from
     * ZodiaCompute.Builder here. A NullPointerException, for example from views never found, is
     * logged instead of thrown.
     */
    public void refreshFragment() {
        try {
            mPrimaryPlanetView.setPlanets(primaryPlanets, true);
            if (isSecondary)
                mSecondaryPlanetView.setPlanets(secondaryPlanets, true);

        } catch (NullPointerException e) {
            Log.w(TAG, "refresh failed : " + e);
        }
    }


}
