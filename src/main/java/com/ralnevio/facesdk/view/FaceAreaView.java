package com.ralnevio.facesdk.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import unnamed.FaceAreaCallback;
import unnamed.FaceMessage;
import unnamed.OvalArea;
import unnamed.ProcessingResult;
import unnamed.ProcessingStage;
import unnamed.ViewState;

/** Draws the dimmed overlay with the oval over the camera, with the capture's progress and cues. */
public class FaceAreaView extends View {
    private RectF ovalRect = new RectF();

    public FaceAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The oval's rectangle in view coordinates: the frame is centred in the view and scaled per axis. */
    public static RectF e(FaceAreaView view, OvalArea area, float xScale, float yScale, int frameWidth, int frameHeight) {
        float left = (view.getWidth() - frameWidth) / 2.0f;
        float top = (view.getHeight() - frameHeight) / 2.0f;
        return new RectF(left + (area.center.x - area.size.x) * xScale, top + (area.center.y - area.size.y) * yScale,
                left + (area.center.x + area.size.x) * xScale, top + (area.center.y + area.size.y) * yScale);
    }

    public void setOvals(List<OvalArea> ovals, float xScale, float yScale, int frameWidth, int frameHeight) {
        ovalRect = e(this, ovals.get(1), xScale, yScale, frameWidth, frameHeight);
        invalidate();
    }

    public RectF getOvalRectF() {
        return ovalRect;
    }

    public void setViewState(ViewState state) {
    }

    public void setStage(ProcessingStage stage) {
    }

    public void setProgress(float progress) {
    }

    public void setCurrSector(int sector) {
    }

    public void setSectorCount(int count) {
    }

    public void setNumSectors(int count) {
    }

    /** Turns the drawing by quarter turns (the camera sensor's orientation / 90). */
    public void setRotation(int quarterTurns) {
    }

    public void setLightState(boolean on) {
    }

    public int getOverlayColor() {
        return getResources().getColor(unnamed.R.color.overlay, null);
    }

    public void setFaceHoldStill(boolean holdStill) {
    }

    public boolean startAreaProcessing(RectF area, FaceMessage message, FaceAreaCallback callback) {
        return false;
    }

    public void showProgress() {
    }

    public void showLowBrightness() {
    }

    public void showRemoveOcclusion() {
    }

    public void showHoldStill() {
    }

    public void showMessage() {
    }

    public void clearCue() {
    }

    public void clearLowBrightness() {
    }

    public void clearOcclusion() {
    }

    public void onResult(ProcessingResult result) {
    }

    public void initialize() {
    }

    public void setUseBackCameraAsFront(boolean backAsFront) {
    }

    public void stop() {
    }

    public void release() {
    }

    public void reset() {
    }

    public void startSectorAnimation() {
    }

    public void stopSectorAnimation() {
    }

    public void setTargetSector(int sector) {
    }

    public void setBackgroundOverlayTransparent(boolean transparent) {
    }
}
