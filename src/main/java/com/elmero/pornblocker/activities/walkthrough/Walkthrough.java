package com.elmero.pornblocker.activities.walkthrough;

import android.app.Activity;
import android.view.View;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.elmero.pornblocker.R;

import java.util.ArrayList;

/**
 * This class handles walkthrough
 */
public class Walkthrough {
    /**
     * titleSize and descriptionSize are applied to every target, whichever getTarget variant
     * builds it.
     */
    String Tag = "PureWeb_Walkthrough";
    TapTargetSequence tapTargetSequence;
    private int titleSize = 30, descriptionSize = 20;
    private onEndListener mOnEndListener;
    private onStepListener mOnStepListener;

    /**
     * Build the walkthrough sequence; call start() to show it
     * @param tutorialArray Arraylist of walkthrough steps
     * @param activity current activity context
     */
    public Walkthrough(ArrayList<ViewTutorial> tutorialArray, Activity activity){

        ArrayList<TapTarget> tapArray = new ArrayList<>();

        /**
         *  Initialize array of tutorial
         *  Only elements with a view are added, with or without description
         *  @see ViewTutorial
         */
        for(ViewTutorial vt : tutorialArray){
            // Entries without a view, such as toolbar entries, are dropped here, so step ids may
            // not match positions in tutorialArray.
            if(vt.getView() != null){
                tapArray.add(vt.getDescription() == null ? getTarget(vt.getView(), vt.getTitle(), vt.getSize()) : getTarget(vt.getView(), vt.getTitle(), vt.getDescription(), vt.getSize()));
            }
        }

        /**
         * Check if array is empty
         */
        if(tapArray.size() == 0){
            // With no usable targets, tapTargetSequence stays null. start() then does nothing, and
            // neither listener ever fires.
            return;
        }

        /**
         * Initialize tap tutorial sequence
         * @see TapTargetSequence
         */
        tapTargetSequence = new TapTargetSequence(activity)
                .targets(tapArray)
                .listener(new TapTargetSequence.Listener() {
                    // The end listener is read when the callback runs, so it may be set after
                    // construction but must be set before the sequence ends.
                    @Override
                    public void onSequenceFinish() {
                        if(mOnEndListener != null){
                            mOnEndListener.onEnd();
                        }
                    }

                    @Override
                    public void onSequenceStep(TapTarget tapTarget, boolean b) {
                        if(mOnStepListener != null){
                            // Reports the TapTarget id, not the index in tutorialArray. getTarget
                            // never assigns an id.
                            mOnStepListener.onStep(tapTarget.id());
                        }
                    }

                    // A cancel also reports onEnd. Callers cannot tell a finished walkthrough from
                    // a cancelled one.
                    @Override
                    public void onSequenceCanceled(TapTarget tapTarget) {
                        if(mOnEndListener != null){
                            mOnEndListener.onEnd();
                        }
                    }
                });
    }

    /**
     * Method to start tutorial
     */
    public void start(){
        // Null when the constructor returned early because no entry had a view.
        if(tapTargetSequence != null){
            tapTargetSequence.start();
        }
    }

    /**
     * Method to initialize TapTarget (One element of tutorial sequence) for a View no Toolbar
     * @param view view for tutorial
     * @param title title for tutorial
     * @param description description for tutorial
     * @param size size of circle
     * @return Tap target tutorial
     * @see TapTarget
     */
    private TapTarget getTarget(View view, String title, String description, int size){
        // cancelable(false) keeps the user from dismissing a step by tapping outside it.
        // transparentTarget leaves the highlighted view visible.
        return TapTarget.forView(view, title, description)
                .outerCircleColor(R.color.colorViewTutorial)
                .outerCircleAlpha(0.96f)
                .targetCircleColor(R.color.white)
                .titleTextSize(titleSize)
                .descriptionTextSize(descriptionSize)
                .textColor(R.color.white)
                .drawShadow(true)
                .cancelable(false)
                .transparentTarget(true)
                .targetRadius(size);
    }

    /**
     * Method to initialize taptarget (One element of tutorial sequence) for a view no Toolbar and no description
     * @param view view for tutorial
     * @param title title for tutorial
     * @param size size of circle
     * @return Tap target tutorial
     * @see TapTarget
     */
    private TapTarget getTarget(View view, String title, int size){
        return TapTarget.forView(view, title)
                .outerCircleColor(R.color.colorViewTutorial)
                .outerCircleAlpha(0.96f)
                .targetCircleColor(R.color.white)
                .titleTextSize(titleSize)
                .descriptionTextSize(descriptionSize)
                .textColor(R.color.white)
                .drawShadow(true)
                .cancelable(false)
                .transparentTarget(true)
                .targetRadius(size);
    }

    /**
     * Callback Listener on end walkthrough
     * @param onEndListener Listener of walkthrough end or cancel
     */
    public void setOnEndListener(onEndListener onEndListener) {
        // Replaces any earlier listener. Passing null turns the callback off.
        mOnEndListener = onEndListener;
    }

    public interface onEndListener {
        /**
         * Method to handle callback on end walkthrough
         */
        void onEnd();
    }

    /**
     * Callback Listener on walkthrough step
     * @param onStepListener Listener of walkthrough step
     */
    public void setOnStepListener(onStepListener onStepListener) {
        // Replaces any earlier listener. Passing null turns the callback off.
        mOnStepListener = onStepListener;
    }

    public interface onStepListener{
        /**
         * Method to handle callback on walkthrough step
         * @param step id of the current TapTarget
         */
        void onStep(int step);
    }
}
