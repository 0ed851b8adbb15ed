/*
 * Drives the device camera for a command layer: named commands arrive through onCommand, and each
 * turn-on request is answered later by finishing or failing its stored JSON payload through
 * WebAppInterface.shared. Turning on is a small state machine in _cameraState that waits for the
 * texture view's surface, then for permissions, then opens the first camera. The device's onOpened
 * callback builds a capture session that feeds both the on-screen preview and a Recorder.
 * Lifecycle pause and resume are posted to the handler given to init, and capture callbacks run on
 * a background HandlerThread that lives from onViewCreated to onDestroyView.
 */
package com.ixnoro;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Camera2VideoFragment extends Fragment implements CommandListener {
    /**
     * Values of _cameraState. OFF and PAUSED both mean no device is open, but PAUSED marks a close
     * caused by onPause, so resumeCamera reopens it, while OFF is left alone.
     */
    private static int CAMERA_OFF = 0;
    /**
     * WAITING_FOR_TEXTURE_VIEW ends when the surface listener calls turnOnCamera again;
     * AUTHORIZING lasts while permissions are being requested.
     */
    private static int CAMERA_TURNING_ON_WAITING_FOR_TEXTURE_VIEW = 1;
    private static int CAMERA_TURNING_ON_AUTHORIZING = 2;
    private static int CAMERA_ON = 3;
    private static int CAMERA_PAUSED = 4;

    private Handler mCommandHandler;

    private AutoFitTextureView mTextureView;
    private CameraCaptureSession mCaptureSession;
    private CameraDevice mCameraDevice;
    private HandlerThread mBackgroundCaptureThread;
    private Handler mBackgroundCaptureHandler;
    private Integer mSensorOrientation;
    private String mOutputFilename;
    /**
     * Payload of the turnOnCamera command still awaiting an answer; at most one is kept.
     */
    private JSONObject mPendingTurnOnCommandData;
    private Recorder mRecorder;
    /**
     * Held from the start of an open until a device callback arrives, during each close, and while
     * a configured session's request is started, so a close cannot run while an open is in flight.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    private int _cameraState = Camera2VideoFragment.CAMERA_OFF;

    /**
     * Must run before onResume or onPause, which post work to this handler.
     */
    public void init(Handler commandHandler) {
        mCommandHandler = commandHandler;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("DHCameraFragment", "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("DHCameraFragment", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Log.i("DHCameraFragment", "onCreateView");

        View view = inflater.inflate(R.layout.fragment_camera2_video, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.i("DHCameraFragment", "onViewCreated");

        mTextureView = view.findViewById(R.id.texture);

        startBackgroundCaptureThread();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.i("DHCameraFragment", "onActivityCreated");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i("DHCameraFragment", "onResume");

        // Posted rather than called directly, so the camera work runs on the command handler's
        // thread and not inside the lifecycle callback.
        mCommandHandler.post(new Runnable() {
            public void run() {
                resumeCamera();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i("DHCameraFragment", "onPause");

        mCommandHandler.post(new Runnable() {
            public void run() {
                pauseCamera();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.i("DHCameraFragment", "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.i("DHCameraFragment", "onDestroyView");

        stopBackgroundCaptureThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("DHCameraFragment", "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.i("DHCameraFragment", "onDetach");
    }

    private void startBackgroundCaptureThread() {
        mBackgroundCaptureThread = new HandlerThread("CameraBackground");
        mBackgroundCaptureThread.start();
        mBackgroundCaptureHandler = new Handler(mBackgroundCaptureThread.getLooper());
    }

    private void stopBackgroundCaptureThread() {
        // quitSafely lets messages already queued run before the looper stops, and join waits for
        // the thread to end; if the join is interrupted, both fields keep their old values.
        mBackgroundCaptureThread.quitSafely();
        try {
            mBackgroundCaptureThread.join();
            mBackgroundCaptureThread = null;
            mBackgroundCaptureHandler = null;
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Camera access is always requested; microphone access is requested only when
     * FeatureFlags.SHOULD_RECORD_AUDIO is set.
     */
    private String[] getPermissions() {
        String[] permissions;
        if (FeatureFlags.SHOULD_RECORD_AUDIO) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        }
        else {
            permissions = new String[]{Manifest.permission.CAMERA};
        }

        return permissions;
    }

    /**
     * Each call advances the turn-on state machine by one step, and it is re-entered from the
     * surface listener and from resumeCamera. From OFF with the texture ready but permissions
     * missing, the state becomes AUTHORIZING. After that, onResume posts resumeCamera, which calls
     * back here and either fails with unauthorized or falls through to opening.
     */
    private void turnOnCamera() {
        try {
            // Already on: the pending payload is finished at once, without reopening.
            if (_cameraState == CAMERA_ON) {
                Log.i("DHCamera", "Camera turned on because camera is already on.");
                cameraDidTurnOn();
            }
            else if (_cameraState != CAMERA_OFF && _cameraState != CAMERA_TURNING_ON_AUTHORIZING && _cameraState != CAMERA_TURNING_ON_WAITING_FOR_TEXTURE_VIEW && _cameraState != CAMERA_PAUSED) {
                Log.i("DHCamera", "Camera fail to turn of because of unexpected state.");
                cameraDidFailToInitialize();
            }
            else if (!mTextureView.isAvailable()) {
                Log.i("DHCamera", "Surface texture not yet available for texture view.");
                mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
                _cameraState = CAMERA_TURNING_ON_WAITING_FOR_TEXTURE_VIEW;
            }
            else if (_cameraState == CAMERA_TURNING_ON_AUTHORIZING && !PermissionsUtils.hasPermissionsGranted(getActivity(), getPermissions())) {
                Log.i("DHCamera", "Camera failed to turn on because of authorization.");
                _cameraState = CAMERA_OFF;
                cameraDidFailToAuthorize();
            }
            else if (PermissionsUtils.requestPermissionsIfNeeded(getActivity(), getPermissions(), RequestCodes.VIDEO)) {
                Log.i("DHCamera", "Camera requesting authorization if needed.");
                _cameraState = CAMERA_TURNING_ON_AUTHORIZING;
            }
            else {
                Activity activity = getActivity();
                if (null == activity || activity.isFinishing()) {
                    Log.i("DHCamera", "Camera failed to turn on because activity is finishing.");
                    _cameraState = CAMERA_OFF;
                    cameraDidFailToInitialize();
                }
                else {
                    // Waits up to 2500 ms for an earlier open or close to release the lock; on
                    // success the lock stays held until a device callback releases it.
                    if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                        Log.i("DHCamera", "Camera failed to initialize in time.");
                        _cameraState = CAMERA_OFF;
                        cameraDidFailToInitialize();
                    }
                    else {
                        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                        // Always uses the first id the manager lists; an empty list throws
                        // ArrayIndexOutOfBoundsException, which none of the catch clauses below
                        // handle.
                        String cameraId = manager.getCameraIdList()[0];
                        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                        mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                        mRecorder = new Recorder();

                        Log.i("DHCamera", "Opening.");
                        // openCamera returns before the device is open, and its callbacks arrive
                        // on the capture thread, so a close on this thread can wait for the lock
                        // that onOpened releases. The state is set to ON before the open, and the
                        // payload is finished right away, before onOpened runs.
                        _cameraState = CAMERA_ON;
                        manager.openCamera(cameraId, mStateCallback, mBackgroundCaptureHandler);
                        Log.i("DHCamera", "Camera is on.");
                        cameraDidTurnOn();
                    }
                }
            }
        }
        catch (CameraAccessException e) {
            throw new RuntimeException("Camera could not be accessed.");
        }
        catch (NullPointerException e) {
            throw new RuntimeException("Camera2 API not available.");
        }
        catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.");
        }
        catch (SecurityException e) {
            throw new RuntimeException("Camera not authorized.");
        }
    }

    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.i("DHCamera", "Opened.");
            mCameraDevice = cameraDevice;
            // The session is requested while the open lock is still held, so a close cannot run
            // between storing the device and using it.
            startCaptureSession();
            mCameraOpenCloseLock.release();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.i("DHCamera", "Disconnected.");
            // Released before turnOffCamera, which acquires the same single-permit semaphore and
            // would otherwise wait on it; only a device that never opened still holds it.
            if (null == mCameraDevice) {
                mCameraOpenCloseLock.release();
            }
            turnOffCamera();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.e("Camera", "Open error: " + error + ".");
            if (null == mCameraDevice) {
                mCameraOpenCloseLock.release();
            }
            turnOffCamera();
        }
    };

    private void turnOffCamera() {
        turnOffCameraWithFinalState(CAMERA_OFF);
    }

    private void pauseCamera() {
        turnOffCameraWithFinalState(CAMERA_PAUSED);
    }

    /**
     * Acts only from CAMERA_ON, so a close from PAUSED, OFF or a turning-on state does nothing.
     * Acquiring the lock waits for an open that is still awaiting its callback. finalState decides
     * whether resumeCamera will later reopen the camera.
     */
    private void turnOffCameraWithFinalState(int finalState) {
        if (_cameraState != CAMERA_ON) {
            return;
        }
        try {
            mCameraOpenCloseLock.acquire();
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            mCaptureSession = null;
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            _cameraState = finalState;
        }
        catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        }
        finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Called only from onOpened. It prepares the Recorder, sizes the preview buffer to VideoSize,
     * and opens one session whose outputs are the preview surface and the recorder's input
     * surface. A repeating TEMPLATE_RECORD request then sends every frame to both, so recording
     * only has to start the recorder.
     */
    private void startCaptureSession() {
        try {
            if (null == mCameraDevice || !mTextureView.isAvailable()) {
                return;
            }

            // mOutputFilename is replaced on every open, and this is the value stopRecordingVideo
            // returns.
            mOutputFilename = mRecorder.prepare(getActivity(), mSensorOrientation);

            SurfaceTexture texture = mTextureView.getSurfaceTexture();

            texture.setDefaultBufferSize(VideoSize.getWidth(), VideoSize.getHeight());

            List<Surface> surfaces = new ArrayList<>();

            final Surface previewSurface = new Surface(texture);
            surfaces.add(previewSurface);

            final Surface mediaRecorderSurface = mRecorder.getSurface();
            surfaces.add(mediaRecorderSurface);

            Log.i("DHCamera", "Starting capture session.");
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // Held while the session is kept and its request started, so a close on the
                    // command thread cannot run in between.
                    mCameraOpenCloseLock.acquireUninterruptibly();
                    try {
                        Log.i("DHCamera", "Started capture session.");
                        // The device may have been closed between requesting the session and this
                        // callback, in which case the session is not kept and no request is
                        // started.
                        if (null != mCameraDevice) {
                            mCaptureSession = cameraCaptureSession;
                            CaptureRequest.Builder captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                            captureRequestBuilder.addTarget(previewSurface);
                            captureRequestBuilder.addTarget(mediaRecorderSurface);
                            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

                            CaptureRequest captureRequest = captureRequestBuilder.build();
                            mCaptureSession.setRepeatingRequest(captureRequest, null, mBackgroundCaptureHandler);
                        }
                    }
                    catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    finally {
                        mCameraOpenCloseLock.release();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    Log.e("Camera", "Starting capture sessin failed.");
                }
            }, mBackgroundCaptureHandler);
        }
        catch (Exception e) {
            e.printStackTrace();
            // onOpened still holds the open lock, which turnOffCamera acquires; it is handed over
            // and taken back for onOpened to release.
            mCameraOpenCloseLock.release();
            turnOffCamera();
            mCameraOpenCloseLock.acquireUninterruptibly();
        }
    }

    /**
     * Does nothing until a Recorder exists and a session has been configured; the command is
     * finished either way.
     */
    private void startRecordingVideo() {
        if (null == mRecorder || null == mCaptureSession) {
            return;
        }

        mRecorder.start();
    }

    /**
     * Recording ends by closing and reopening the camera: the close releases the Recorder and the
     * reopen creates a new one. The name returned is the one from before the reopen, taken before
     * onOpened on the capture thread overwrites mOutputFilename in startCaptureSession.
     */
    private String stopRecordingVideo() {
        String outputFilename = mOutputFilename;
        turnOffCamera();
        turnOnCamera();

        return outputFilename;
    }

    /**
     * Reopens only after a permission round trip or a pause caused by onPause; a camera turned off
     * by command stays off.
     */
    private void resumeCamera() {
        if (_cameraState == CAMERA_TURNING_ON_AUTHORIZING || _cameraState == CAMERA_PAUSED) {
            turnOnCamera();
        }
    }

    @Override
    public void onCommand(String commandName, JSONObject data) {
        // A new request fails any still-pending one with concurrent before storing its own
        // payload, so at most one turn-on is outstanding. clearSurface paints the texture black
        // first, and its result is ignored.
        if (commandName.equals("turnOnCamera")) {
            cameraDidFailConcurrentRequest();
            mPendingTurnOnCommandData = data;
            clearSurface(mTextureView.getSurfaceTexture());
            turnOnCamera();
        }
        else if (commandName.equals("turnOffCamera")) {
            turnOffCamera();
            WebAppInterface.shared.finishCommand(data);
        }
        else if (commandName.equals("startRecording")) {
            // Start recording.
            startRecordingVideo();
            WebAppInterface.shared.finishCommand(data);
        }
        else if (commandName.equals("stopRecording")) {
            // Stop recording.
            String outputFilename = stopRecordingVideo();
            // The file size is reported only when MediaPlayer can open the file; otherwise it is
            // 0.
            JSONObject assetResult = AssetResult.create(outputFilename, VideoSize.getHeight(), VideoSize.getWidth(), isPlayable(outputFilename) ? FileUtils.getFileSize(outputFilename) : 0);
            WebAppInterface.shared.finishCommand(data, assetResult);
        }
    }

    /**
     * Each of these helpers answers the pending payload once and then clears it, so a later event
     * cannot answer the same command twice.
     */
    private void cameraDidTurnOn() {
        if (mPendingTurnOnCommandData != null) {
            WebAppInterface.shared.finishCommand(mPendingTurnOnCommandData);
            mPendingTurnOnCommandData = null;
        }
    }

    private void cameraDidFailToAuthorize() {
        if (mPendingTurnOnCommandData != null) {
            WebAppInterface.shared.failCommand(mPendingTurnOnCommandData, "unauthorized");
            mPendingTurnOnCommandData = null;
        }
    }

    private void cameraDidFailToInitialize() {
        if (mPendingTurnOnCommandData != null) {
            WebAppInterface.shared.failCommand(mPendingTurnOnCommandData, "uninitialized");
            mPendingTurnOnCommandData = null;
        }
    }

    private void cameraDidFailConcurrentRequest() {
        if (mPendingTurnOnCommandData != null) {
            WebAppInterface.shared.failCommand(mPendingTurnOnCommandData, "concurrent");
            mPendingTurnOnCommandData = null;
        }
    }

    /**
     * MediaPlayer.create returns null when it cannot open the media, so null is taken as
     * unplayable; a player that was created is released at once.
     */
    private boolean isPlayable(String filename) {
        String outputFilePath = PathUtils.getAbsolutePath(filename);
        File outputFile = new File(outputFilePath);
        Uri outputFileUri = Uri.fromFile(outputFile);
        MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), outputFileUri);
        boolean success = true;
        if (mediaPlayer == null) {
            success = false;
        }
        else {
            mediaPlayer.release();
        }
        return success;
    }

    /**
     * Draws one opaque black frame into the texture through a short-lived EGL context. It
     * initializes the display, picks an RGBA8888 ES2 config, creates a context and a window
     * surface on the texture, clears, swaps, and then destroys both. It returns false when the
     * texture is not available yet, or at the first step that fails, after releasing what it made.
     */
    private boolean clearSurface(SurfaceTexture surfaceTexture) {
        if (null == surfaceTexture) {
            return false;
        }
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            return false;
        }
        int[] configAttributes = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE, 0,
            EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, configs.length, numConfigs, 0)) {
            EGL14.eglTerminate(display);
            return false;
        }
        int[] contextAttributes = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        };
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (context == EGL14.EGL_NO_CONTEXT) {
            EGL14.eglTerminate(display);
            return false;
        }
        int[] surfaceAttributes = {
            EGL14.EGL_NONE
        };
        EGLSurface surface = EGL14.eglCreateWindowSurface(display, configs[0], surfaceTexture, surfaceAttributes, 0);
        if (surface == EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
            return false;
        }
        EGL14.eglMakeCurrent(display, surface, surface, context);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        EGL14.eglSwapBuffers(display, surface);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
        return true;
    }

	/**
	 * Registered only when the texture was not ready; its availability callback re-enters
	 * turnOnCamera from the WAITING_FOR_TEXTURE_VIEW state.
	 */
	private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.i("DHCamera", "Surface texture available for texture view.");
			turnOnCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }

    };
}
