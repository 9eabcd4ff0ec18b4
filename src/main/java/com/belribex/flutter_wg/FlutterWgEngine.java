/*
 * Renders a workspace of image models and chained render targets through a native GLEngine, either
 * onto a Flutter SurfaceTexture or off-screen, and answers Flutter method calls with the outcome.
 * One of the init methods must run first to create mGLEngine. setWorkspace, capture and destroy
 * then queue their work with mGLEngine.queueEvent, so updateScene, connectTarget and captureTarget
 * run inside those events. updateScene compares each new workspace with the one applied last and
 * keeps three caches in step: GL models by model key, targets by target key, and parameter
 * textures by "targetKey:paramName". Image bytes come from the callback's getBytes, and results go
 * back through runOnUiThread.
 */
package com.belribex.flutter_wg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;

import androidx.palette.graphics.Palette;

import com.belribex.flutter_wg.entity.WGModel;
import com.belribex.flutter_wg.entity.WGTarget;
import com.belribex.flutter_wg.entity.WGTextureInfo;
import com.belribex.flutter_wg.entity.WGWorkspace;
import com.belribex.flutter_wg.util.BitmapHelper;
import com.belribex.flutter_wg.util.ExifUtil;
import com.belribex.kuafu.jni.GLEngine;
import com.belribex.kuafu.jni.Model;
import com.belribex.kuafu.jni.Target;
import com.belribex.kuafu.jni.TextureConfig;
import com.belribex.kuafu.jni.util.GLUtility;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Instances are not reusable across init calls: each init replaces mGLEngine without releasing the
 * previous one, so destroy must be called before a new init.
 */
public class FlutterWgEngine {

    /**
     * Full-size frame kept from the last off-screen render so the next one can copy pixels into
     * it; recycled and cleared by destroy.
     */
    private Bitmap mInBitmap;
    /**
     * Set by the off-screen onSurfaceCreated and cleared by the first onSurfaceChanged after it,
     * so init completion is reported once per surface creation.
     */
    private boolean mInitScene = false;
    /**
     * Chooses the setWorkspace path: true after the off-screen init, false after the
     * SurfaceTexture init.
     */
    private boolean mOffScreen = false;
    /**
     * Surface size used for glReadPixels and crops; the off-screen engine overwrites it in
     * onSurfaceChanged.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private GLEngine mGLEngine;
    /**
     * Set only by the on-screen init; released on the UI thread by destroy.
     */
    private TextureRegistry.SurfaceTextureEntry mEntry;
    /**
     * The workspace applied last; updateScene diffs the incoming workspace against it and then
     * replaces it.
     */
    private WGWorkspace mWorkspace;
    /**
     * GL models keyed by WGModel key. A key present in the workspace but missing here counts as a
     * new model on the next update.
     */
    private Map<String, Model> mModelMap;
    /**
     * Targets keyed by WGTarget key, not by target name, so two chains can use the same shader
     * name with separate targets.
     */
    private Map<String, Target> mTargetMap;
    /**
     * Textures loaded for string target parameters, keyed "targetKey:paramName", with the path
     * they were loaded from.
     */
    private Map<String, WGTextureInfo> mTargetTextureMap;
    private Activity mActivity;
    private String engineId;
    private FlutterWgEngineCallback mEngineCallback;
    /**
     * Used only by the on-screen setWorkspace path; the off-screen path starts its own thread per
     * call.
     */
    private ExecutorService mExecutor;
    /**
     * Only stores collaborators and empty caches; no GL work happens until init. The fresh
     * WGWorkspace is the baseline for the first diff, so every model in the first update is
     * treated as new.
     */
    public FlutterWgEngine(String engineId, Activity activity, ExecutorService executorService, FlutterWgEngineCallback callback) {
        this.engineId = engineId;
        mActivity = activity;
        this.mEngineCallback = callback;
        mModelMap = new HashMap<>();
        mTargetMap = new HashMap<>();
        mTargetTextureMap = new HashMap<>();
        mWorkspace = new WGWorkspace();
        mExecutor = executorService;
    }

    /**
     * On-screen setup: the engine draws into the Flutter-registered SurfaceTexture. result is not
     * answered here but handed to onInitCompleted once the GL surface exists.
     */
    public void init(TextureRegistry.SurfaceTextureEntry entry, SurfaceTexture surfaceTexture, int width, int height, MethodChannel.Result result) {
        mOffScreen = false;
        mEntry = entry;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        // The buffer size is set before GLEngine is built on the texture, so the surface starts at
        // the requested width and height.
        surfaceTexture.setDefaultBufferSize(mSurfaceWidth, mSurfaceHeight);
        mGLEngine = new GLEngine(surfaceTexture, mSurfaceWidth, mSurfaceHeight);
        mGLEngine.setCallback(new GLEngine.Callback() {
            @Override
            public void onSurfaceCreated() {
                // onSurfaceCreated is not assumed to run on the UI thread, so the completion
                // callback is posted there.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEngineCallback.onInitCompleted(result);
                    }
                });
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
            }

            @Override
            public void onDraw() {
            }

            @Override
            public void onSurfaceDestroyed() {
            }
        });

        // WHEN_DIRTY means frames are drawn only on request; setWorkspace therefore requests a
        // render after each scene update.
        mGLEngine.setRenderMode(GLEngine.RenderMode.WHEN_DIRTY);
    }

    /**
     * Off-screen setup with no SurfaceTexture or entry. Completion waits for the first
     * onSurfaceChanged after creation, so the recorded size is known before Flutter is told init
     * finished.
     */
    public void init(int width, int height, MethodChannel.Result result) {
        mOffScreen = true;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        mGLEngine = new GLEngine(mSurfaceWidth, mSurfaceHeight);
        mGLEngine.setCallback(new GLEngine.Callback() {
            @Override
            public void onSurfaceCreated() {
                mInitScene = true;
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                // The off-screen engine may report a size other than the one passed to init; later
                // reads and crops use this reported size.
                mSurfaceWidth = width;
                mSurfaceHeight = height;
                // Later size changes only update the size; the Result has already been answered
                // and must not be answered twice.
                if (mInitScene) {
                    mInitScene = false;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mEngineCallback.onInitCompleted(result);
                        }
                    });
                }
            }

            @Override
            public void onDraw() {
            }

            @Override
            public void onSurfaceDestroyed() {
            }
        });

        mGLEngine.setRenderMode(GLEngine.RenderMode.WHEN_DIRTY);
    }

    /**
     * Tears down caches, bitmaps, parameter textures and the engine inside a queued event, then
     * releases the entry and answers result on the UI thread. Without a prior init, mGLEngine is
     * null, nothing is queued and result is not answered.
     */
    public void destroy(MethodChannel.Result result){
        if(mGLEngine != null){
            mGLEngine.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Cleared on the GL thread, after the scene updates and renders queued before.
                    if(mModelMap != null){
                        mModelMap.clear();
                    }

                    if(mTargetMap != null){
                        mTargetMap.clear();
                    }

                    if(mInBitmap != null){
                        if(!mInBitmap.isRecycled()){
                            mInBitmap.recycle();
                        }
                        mInBitmap = null;
                    }

                    if(mTargetTextureMap != null && !mTargetTextureMap.isEmpty()){
                        // Every cached parameter texture id is gathered into one array so a single
                        // glDeleteTextures call frees them all; e.g. three entries give an array
                        // of three ids.
                        int[] textures = new int[mTargetTextureMap.size()];
                        int i = 0;

                        for (WGTextureInfo info: mTargetTextureMap.values()) {
                            textures[i] = info.getTextureId();
                            i++;
                        }

                        GLES20.glDeleteTextures(textures.length, textures, 0);
                        mTargetTextureMap.clear();
                    }

                    // Runs after the cache clears and texture deletion in the same event, so those
                    // steps finish before the engine exits.
                    mGLEngine.globalExit();

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The entry is released on the UI thread after the GL work above, and
                            // nulled so a second destroy does not release it again.
                            if (mEntry != null) {
                                mEntry.release();
                                mEntry = null;
                            }

                            // An engine replaced by a new init has no caller to answer.
                            if (result != null) {
                                result.success(null);
                            }
                        }
                    });
                }
            }, false);
        }

    }

    /**
     * Forwards the host lifecycle to the engine; does nothing before init.
     */
    public void resume() {
        if (mGLEngine != null) {
            mGLEngine.onResume();
        }
    }

    public void pause() {
        if (mGLEngine != null) {
            mGLEngine.onPause();
        }
    }

    /**
     * Applies a new workspace. Off-screen, it renders once and answers result with JPEG bytes of
     * the frame. On-screen, it answers null and then requests a render. Both paths run updateScene
     * inside a queued GL event, so updates never overlap with one another or with capture.
     */
    public void setWorkspace(final WGWorkspace wgWorkspace, final boolean releaseUnusedFramebuffer, final MethodChannel.Result result) {
        if (mOffScreen) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // One-element arrays let the queued runnable hand the bitmap and the done flag
                    // back to this thread, because captured locals cannot be reassigned.
                    Bitmap[] bitmap = new Bitmap[1];
                    // Zero-length array used only as a monitor shared by this thread and the GL
                    // event.
                    byte[] waitObj = new byte[0];
                    int[] flag = {0};
                    mGLEngine.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            updateScene(wgWorkspace);

                            // Renders on the GL thread right away, so the pixels read below belong
                            // to the workspace just applied.
                            mGLEngine.requestRenderOnCurrentThread(true);

                            // Blocks until all queued GL commands have finished, so glReadPixels
                            // does not read a partly drawn frame.
                            GLES20.glFinish();

                            // Four bytes per RGBA pixel: a 1080x1920 surface needs 1080*1920*4 =
                            // 8,294,400 bytes.
                            ByteBuffer buffer = ByteBuffer.allocate(mSurfaceWidth * mSurfaceHeight * 4);
                            GLES20.glReadPixels(0, 0, mSurfaceWidth, mSurfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                            if (mInBitmap != null) {
                                bitmap[0] = mInBitmap;
                            } else {
                                bitmap[0] = Bitmap.createBitmap(mSurfaceWidth, mSurfaceHeight, Bitmap.Config.ARGB_8888);
                            }
                            bitmap[0].copyPixelsFromBuffer(buffer);
                            // Crops the frame to the first model whose key ends in
                            // "background_model", centred on the surface. Example: surface
                            // 1000x1000 (viewScale 1.0), model 800x600 with scales 1 gives
                            // currentScale 1.33, which exceeds 1.0, so the crop is 800x600 at
                            // (100, 200). When currentScale is not larger, the unscaled model size
                            // is used. The region must lie inside the frame, or
                            // Bitmap.createBitmap throws.
                            for (WGModel model : wgWorkspace.getModels()) {
                                if (model.getKey().endsWith("background_model")) {
                                    int originalWidth = (int) model.getWidth();
                                    int originalHeight = (int) model.getHeight();
                                    float viewScale = mSurfaceWidth * 1.0f / mSurfaceHeight;
                                    float currentScale = model.getScaleX() * originalWidth / (model.getScaleY() * originalHeight);
                                    int endWidth = originalWidth;
                                    int endHeight = originalHeight;
                                    if (currentScale > viewScale) {
                                        endWidth = (int) (originalWidth * model.getScaleX());
                                        endHeight = (int) (originalHeight * model.getScaleY());
                                    }
                                    bitmap[0] = Bitmap.createBitmap(bitmap[0], (mSurfaceWidth - endWidth) / 2, (mSurfaceHeight - endHeight) / 2, endWidth, endHeight);
                                    break;
                                }
                            }
                            // The flag is set while the monitor is held, so the waiter cannot miss
                            // it between its check and its wait.
                            synchronized (waitObj) {
                                waitObj.notify();
                                flag[0] = 1;
                            }
                        }
                    }, true);
                    synchronized (waitObj) {
                        try {
                            // Looping on the flag covers a notify that fires before this thread
                            // starts waiting, and also spurious wakeups.
                            while (flag[0] != 1) {
                                waitObj.wait();
                            }
                        } catch (InterruptedException e) {
                        }
                    }

                    // JPEG encoding runs on the worker thread, which keeps the GL thread free for
                    // the next event.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap[0].compress(Bitmap.CompressFormat.JPEG, 100, baos);

                    // A full frame is kept so the next off-screen render can write into the same
                    // bitmap instead of allocating a new one; a cropped one is smaller than the
                    // surface, so it is not.
                    if (bitmap[0].getWidth() == mSurfaceWidth && bitmap[0].getHeight() == mSurfaceHeight) {
                        // Only a frame with exactly the surface size is kept, so a cropped bitmap
                        // is never reused as the readback target.
                        mInBitmap = bitmap[0];
                    }
                    final byte[] resultBytes = baos.toByteArray();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            result.success(resultBytes);
                        }
                    });
                }
            });
            thread.start();
        } else {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The executor task only queues the GL event, so this method returns without
                    // waiting for the GL thread.
                    mGLEngine.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // Unused framebuffers are released both before and after the update
                            // when requested: the first call frees what the old scene left idle,
                            // the second frees what the new chains stopped using.
                            if(releaseUnusedFramebuffer){
                                mGLEngine.releaseUnusedFramebuffer();
                            }

                            updateScene(wgWorkspace);

                            if(releaseUnusedFramebuffer){
                                mGLEngine.releaseUnusedFramebuffer();
                            }

                            // result is answered before the render request below, so Flutter hears
                            // of completion before the new frame is drawn.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    result.success(null);
                                }
                            });

                            mGLEngine.requestRenderOnCurrentThread();
                        }
                    }, true);
                }
            });
        }
    }

    /**
     * Reads one target's current pixels on the GL thread and passes JPEG bytes, or null for an
     * unknown target key, to onCapturedBytes on the UI thread. Requires a prior init, since
     * mGLEngine is used without a null check.
     */
    public void capture(final String targetKey, final MethodChannel.Result result) {
        mGLEngine.queueEvent(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = captureTarget(targetKey);
                if (bitmap == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mEngineCallback.onCapturedBytes(result, null);
                        }
                    });
                    return;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                final byte[] resultBytes = baos.toByteArray();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEngineCallback.onCapturedBytes(result, resultBytes);
                    }
                });
            }
        }, true);
    }

    // 更新场景，包括模块增删和target生成
    private void updateScene(WGWorkspace wgWorkspace) {
        // 更新模块信息
        for (WGModel model : wgWorkspace.getModels()) {
            // Looks for an old model with the same key. A match counts only if mModelMap still
            // holds its GL model; otherwise the scan goes on, and if nothing else matches, the
            // model is rebuilt as new.
            boolean newModel = true;
            Model glModel = null;
            for (WGModel oldModel : mWorkspace.getModels()) {
                if (model.getKey().equals(oldModel.getKey())) {
                    glModel = mModelMap.get(oldModel.getKey());
                    if (glModel == null) {
                        continue;
                    }
                    newModel = false;
                    // A model that differs from the old one gets a new texture only when its path
                    // changes or its non-null tag changes. Other differences are applied by the
                    // matrix and blend code below. If no bitmap can be made, the old texture
                    // stays.
                    if (model.compareTo(oldModel) != 0) {
                        boolean modelChange = false;
                        // 路径是否发生变化，变化则更新纹理
                        if (!model.getPath().equals(oldModel.getPath())) {
                            modelChange = true;
                        }
                        // Tag 变化时也需要更新纹理
                        if (model.getTag() != null && !model.getTag().equals(oldModel.getTag())) {
                            modelChange = true;
                        }
                        // 生成 model 纹理
                        if (modelChange) {
                            Bitmap bitmap = getModelBitmap(model);
                            if (bitmap != null) {
                                glModel.setTexture(bitmap);
                            }
                        }
                    }
                    // Path-less models take their texture size from the declared width and height
                    // on every update, so a resize needs no new texture.
                    if (TextUtils.isEmpty(model.getPath())) {
                        int width = (int) model.getWidth();
                        int height = (int) model.getHeight();
                        glModel.setTextureWidth(width);
                        glModel.setTextureHeight(height);
                    }
                    break;
                }
            }

            // 模块增加，生成 model 纹理
            if (newModel) {
                // A new model gets a 1x1 black bitmap when it has no path, or else a bitmap built
                // from its tag or its source bytes. When no bitmap comes back, no GL model is
                // created, and the model is left out of matrices, chains and setModels.
                Bitmap bitmap = null;
                if (TextUtils.isEmpty(model.getPath())) {
                    // 创建纯黑背景
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawARGB(255, 0, 0, 0);
                } else {
                    bitmap = getModelBitmap(model);
                }
                if (bitmap != null) {
                    // A path-less model with a positive size gets a texture from the 1x1 bitmap
                    // but reports the declared size, e.g. 1080x1920, so its geometry and default
                    // target size follow the model, not the single pixel.
                    if (TextUtils.isEmpty(model.getPath()) && model.getWidth() > 0 && model.getHeight() > 0) {
                        // 没有纹理
                        TextureConfig textureConfig = new TextureConfig();
                        int textureId = GLUtility.createTexture(textureConfig);
                        GLUtility.updateTexture(textureId, bitmap);

                        int textureWidth = (int) model.getWidth();
                        int textureHeight = (int) model.getHeight();
                        glModel = new Model(textureId, textureWidth, textureHeight, textureConfig);
                    } else {
                        glModel = new Model(bitmap, new TextureConfig());
                    }
                    mModelMap.put(model.getKey(), glModel);
                }
            }

            // Transform, blend and enable state are reapplied to every model that has a GL model
            // on every update, whether it changed or not.
            if (glModel != null) {
                // 设置矩阵和混合矩阵
                setModelMatrixFromModelTransform(glModel, model);
                setModelBlendMatrixFromModelTransform(glModel, model, wgWorkspace);

                // GL混合
                if (model.isGlBlendEnable()) {
                    glModel.nativeEnableGLBlend(true);
                    // Separate alpha factors are used only when both are non-negative; a negative
                    // value in either selects the colour-only blend function.
                    if (model.getGlBlendSrcAlphaFactor() >= 0 && model.getGlBlendDstAlphaFactor() >= 0) {
                        glModel.nativeSetBlendWithAlpha(
                                model.getGlBlendSrcColorFactor(),
                                model.getGlBlendDstColorFactor(),
                                model.getGlBlendSrcAlphaFactor(),
                                model.getGlBlendDstAlphaFactor());
                    } else {
                        glModel.nativeSetBlend(model.getGlBlendSrcColorFactor(), model.getGlBlendDstColorFactor());
                    }
                    // With GL blending on, the shader blend is pinned to mode 1 at value 1.0, and
                    // the model's own blend mode and value are ignored.
                    glModel.setShaderBlendMode(1);
                    glModel.setBlendValue(1.0f);
                } else {
                    glModel.nativeEnableGLBlend(false);
                    glModel.setShaderBlendMode(model.getBlendMode());
                    glModel.setBlendValue(model.getBlendValue());
                }

                // The native flag is inverted relative to the model: an enabled model passes 1, a
                // disabled one passes 0.
                glModel.disable(!model.isDisable() ? 1 : 0);
            }
        }

        // GL models whose keys left the workspace are taken out of the map now but deleted only
        // after stale targets are released below.
        List<Model> removedModel = new ArrayList<>();
        // 去除不存在的模块信息
        for (WGModel oldModel : mWorkspace.getModels()) {
            boolean existsModel = false;
            for (WGModel model : wgWorkspace.getModels()) {
                if (model.getKey().equals(oldModel.getKey())) {
                    existsModel = true;
                    break;
                }
            }
            if (!existsModel) {
                Model model = mModelMap.get(oldModel.getKey());
                if (model != null) {
                    mModelMap.remove(oldModel.getKey());
                    removedModel.add(model);
                }
            }
        }

        // 断开所有 target 的连接
        for (String s : mTargetMap.keySet()) {
            // Every existing target is disconnected, so chains are rebuilt from scratch on each
            // update rather than patched.
            Target target = mTargetMap.get(s);
            if (target != null) {
                target.disconnect();
            }
        }

        // Collects GL models in the new workspace's order for setModels; keys without a GL model
        // are skipped.
        List<Model> modelList = new ArrayList<>();
        // 更新 target 链，增加 target
        for (WGModel model : wgWorkspace.getModels()) {
            Model glModel = mModelMap.get(model.getKey());
            if (glModel == null) {
                continue;
            }

            modelList.add(glModel);

            // 删除这个模块上的链
            glModel.deleteChain();

            // Top-level targets default to the model's texture size; connectTarget also passes
            // this size down to every nested target.
            if (model.getTargets() != null) {
                for (WGTarget wgTarget : model.getTargets()) {
                    connectTarget(glModel, wgTarget, glModel.getTextureWidth(), glModel.getTextureHeight());
                }
            }
        }

        // 去除不存在的 target
        for (Iterator<String> it = mTargetMap.keySet().iterator(); it.hasNext(); ) {
            // A cached target survives only if its key appears anywhere in a chain of the new
            // workspace. Others are disconnected and released, and the iterator removes them so
            // the map is not modified while it is being iterated.
            String targetKey = it.next();
            boolean existsTarget = false;
            for (WGModel model : wgWorkspace.getModels()) {
                if (model.getTargets() != null) {
                    for (WGTarget target : model.getTargets()) {
                        if (checkIfTargetsContainKey(target, targetKey)) {
                            existsTarget = true;
                            break;
                        }
                    }
                }
            }
            if (!existsTarget) {
                Target target = mTargetMap.get(targetKey);
                if (target != null) {
                    target.disconnect();
                    target.release();
                }
                it.remove();
            }
        }

        // Removed models are deleted after stale targets are released and before setModels, so the
        // engine never receives a deleted model.
        for (Model m : removedModel) {
            mGLEngine.deleteModelAndChain(m);
        }
        removedModel.clear();

        mGLEngine.setModels(modelList);

        // Texture keys have the form "targetKey:paramName". The texture is deleted when its target key
        // no longer appears in any chain.
        for (Iterator<String> it = mTargetTextureMap.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            String[] split = key.split(":");
            boolean existsTarget = false;
            for (WGModel model : wgWorkspace.getModels()) {
                if (model.getTargets() == null) {
                    continue;
                }
                for (WGTarget target : model.getTargets()) {
                    if (findTargetInChainByKey(target, split[0])) {
                        existsTarget = true;
                        break;
                    }
                }
            }
            if (!existsTarget) {
                WGTextureInfo info = mTargetTextureMap.get(key);
                if (info != null) {
                    GLES20.glDeleteTextures(1, new int[]{info.getTextureId()}, 0);
                }
                it.remove();
            }
        }

        // Storing the incoming workspace makes it the baseline for the next diff; the object is
        // kept as passed, not copied.
        mWorkspace = wgWorkspace;
    }

    // 生成 model 纹理
    private Bitmap getModelBitmap(WGModel model) {
        // Builds a model's texture bitmap in one of four ways. A tag starting
        // "photoBackgroundColor", "photoBackgroundPlatte" or "photoBackgroundPattern" encodes its
        // fields separated by '_'. Any other tag, or none, decodes the source bytes. A tag with
        // too few fields or non-numeric fields throws from the parse calls.
        Bitmap bitmap;
        String tag = model.getTag();
        if (tag != null && tag.startsWith("photoBackgroundColor")) {
            // 背景颜色
            String[] arr = tag.split("_");
            // Example tag "photoBackgroundColor_1080_1920_4278190080" gives a 1080x1920 bitmap.
            // The colour is parsed as a long so values above Integer.MAX_VALUE parse, and the int
            // cast keeps their low 32 bits as ARGB.
            int width = Integer.parseInt(arr[1]);
            int height = Integer.parseInt(arr[2]);
            long color = Long.parseLong(arr[3]);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor((int) color);
        } else if (tag != null && tag.startsWith("photoBackgroundPlatte")) {
            // 背景调色板
            String[] arr = tag.split("_");
            int width = Integer.parseInt(arr[1]);
            int height = Integer.parseInt(arr[2]);
            // Type 0 is passed for model sources; connectTarget passes 1 for parameter images.
            byte[] sourceArr = mEngineCallback.getBytes(engineId,0, model.getPath());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = BitmapHelper.calculateInSampleSize(options, 256, true);
            Bitmap sourceBitmap = BitmapFactory.decodeByteArray(sourceArr, 0, sourceArr.length);
            // Bytes that Dart could not give (the one-byte placeholder) or that do not decode give
            // no texture, so the model is skipped and the update is still answered.
            if (sourceBitmap == null) {
                return null;
            }
            // Palette analyses the decoded source. Only the most populous swatch's colour is used,
            // filling a bitmap of the size given in the tag.
            Palette palette = Palette.from(sourceBitmap).generate();
            List<Palette.Swatch> palettes = new ArrayList<>(palette.getSwatches());
            // Sorts the swatches by pixel count, largest first. The most common swatch fills the
            // background; with no swatch there is no background colour, and no texture.
            Collections.sort(palettes, new Comparator<Palette.Swatch>() {
                @Override
                public int compare(Palette.Swatch o1, Palette.Swatch o2) {
                    return Integer.valueOf(o2.getPopulation()).compareTo(o1.getPopulation());
                }
            });
            if (palettes.isEmpty()) {
                return null;
            }
            int color = palettes.get(0).getRgb();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(color);
        } else if (tag != null && tag.startsWith("photoBackgroundPattern")) {
            String[] arr = tag.split("_");
            // Centre-crops the source to the tag's aspect ratio. Example: tag size 1080x1920
            // (0.5625) and source 2000x1000 (2.0) take the else branch: cropHeight 1000, cropWidth
            // 562, left (2000-562)/2 = 719, top 0.
            float backgroundAspectRatio = Integer.parseInt(arr[1]) * 1.0f / Integer.parseInt(arr[2]);
            byte[] sourceArr = mEngineCallback.getBytes(engineId,0, model.getPath());
            Bitmap sourceBitmap = BitmapFactory.decodeByteArray(sourceArr, 0, sourceArr.length);
            if (sourceBitmap == null) {
                return null;
            }
            int sourceWidth = sourceBitmap.getWidth();
            int sourceHeight = sourceBitmap.getHeight();
            float aspectRatio = sourceWidth * 1.0f / sourceHeight;

            int cropWidth = sourceWidth;
            int cropHeight = sourceHeight;
            if (backgroundAspectRatio > aspectRatio) {
                // 竖着裁
                cropWidth = sourceWidth;
                cropHeight = (int) (cropWidth / backgroundAspectRatio);
            } else {
                // 横着裁
                cropHeight = sourceHeight;
                cropWidth = (int) (cropHeight * backgroundAspectRatio);
            }
            bitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            int left = (sourceWidth - cropWidth) / 2;
            int top = (sourceHeight - cropHeight) / 2;
            canvas.drawBitmap(sourceBitmap, new Rect(left, top, left + cropWidth, top + cropHeight), new Rect(0, 0, cropWidth, cropHeight), null);
        } else {
            // With a declared size, only the bounds are decoded first to pick a sample size for
            // that size. The real decode then goes through ExifUtil with the model's orientation.
            // Without a size, the bytes are decoded at full size with no orientation step.
            byte[] sourceArr = mEngineCallback.getBytes(engineId,0, model.getPath());
            if (model.getWidth() > 0 && model.getHeight() > 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(sourceArr, 0, sourceArr.length, opts);
                int sourceWidth = opts.outWidth;
                int sourceHeight = opts.outHeight;
                int targetWidth = (int) model.getWidth();
                int targetHeight = (int) model.getHeight();
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = BitmapHelper.calculateInSampleSize(sourceWidth, sourceHeight, targetWidth, targetHeight, true);
                bitmap = ExifUtil.getRequireBitmap(sourceArr, opts, model.getImageOrientation());
            } else {
                bitmap = BitmapFactory.decodeByteArray(sourceArr, 0, sourceArr.length);
            }
        }
        return bitmap;
    }

    /**
     * Depth-first search of a target and its descendants; returns true as soon as a key matches.
     */
    private boolean findTargetInChainByKey(WGTarget target, String key) {
        if (target.getKey().equals(key)) {
            return true;
        }
        if (target.getTargets().isEmpty()) {
            return false;
        }
        for (WGTarget child : target.getTargets()) {
            if (findTargetInChainByKey(child, key)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds or updates the target for wgTarget, links it under obj (a root Model or a parent
     * Target), and recurses into its children. Each child is passed the same prevWidth and
     * prevHeight, so a target without its own size always defaults to the root model's texture
     * size, not its parent's.
     */
    private void connectTarget(Object obj, WGTarget wgTarget, int prevWidth, int prevHeight) {
        Model model = null;
        Target target = null;
        if (obj instanceof Model) {
            model = (Model) obj;
        }
        if (obj instanceof Target) {
            target = (Target) obj;
        }
        String key = wgTarget.getKey();
        Target glTarget = mTargetMap.get(key);
        // 如果有指定大小使用指定的大小，否则使用模块纹理的大小
        int currentWidth = wgTarget.getWidth() > 0 ? wgTarget.getWidth() : prevWidth;
        int currentHeight = wgTarget.getHeight() > 0 ? wgTarget.getHeight() : prevHeight;
        float aspectRatio = 1.0f * currentWidth / currentHeight;
        // FBO宽高限制最大为 4096
        if (currentWidth > 4096 || currentHeight > 4096) {
            if (currentWidth > currentHeight) {
                currentWidth = 4096;
                currentHeight = (int) (currentWidth / aspectRatio);
            } else {
                currentHeight = 4096;
                currentWidth = (int) (currentHeight * aspectRatio);
            }
        }
        // A target is created only the first time its key is seen. Later updates reuse it and
        // change only width and height, so a new name under an old key does not rebuild it.
        if (glTarget == null) {
            // 创建 target
            if (wgTarget.getName().startsWith("gaussian_blur_filter")
                    || wgTarget.getName().startsWith("soft_focus_target")
                    || wgTarget.getName().startsWith("bling_target")) {
                // These names carry extra fields separated by '-', e.g.
                // "gaussian_blur_filter-10.0-8.0-true-false" gives name "gaussian_blur_filter",
                // sizes 10.0 and 8.0, and scale flags true and false. Any text other than "true"
                // parses as false.
                String[] split = wgTarget.getName().split("-");
                String name = split[0];
                float width = Float.valueOf(split[1]);
                float height = Float.valueOf(split[2]);
                boolean blurWidthNeedScale = Boolean.valueOf(split[3]);
                boolean blurHeightNeedScale = Boolean.valueOf(split[4]);
                glTarget = new Target(name, currentWidth, currentHeight, width, height, blurWidthNeedScale, blurHeightNeedScale);
            } else {
                glTarget = new Target(wgTarget.getName(), currentWidth, currentHeight);
            }
            mTargetMap.put(key, glTarget);
        } else {
            glTarget.setParam("width", currentWidth);
            glTarget.setParam("height", currentHeight);
        }

        // The four scissor values are passed to the target in array order.
        if (wgTarget.isScissorTestEnable()) {
            glTarget.enableScissor(wgTarget.getScissorTestRegion()[0], wgTarget.getScissorTestRegion()[1], wgTarget.getScissorTestRegion()[2], wgTarget.getScissorTestRegion()[3]);
        } else {
            glTarget.disableScissor();
        }

        HashMap<String, Object> params = wgTarget.getParams();
        for (String name : params.keySet()) {
            Object value = params.get(name);
            // "drivingModelKey" links another GL model by key; a key with no GL model is ignored.
            if ("drivingModelKey".equals(name)) {
                String modelKey = (String) value;
                Model drivingModel = mModelMap.get(modelKey);
                if (drivingModel != null) {
                    glTarget.setDrivingModel(drivingModel);
                }
            } else {
                // Numeric values reach the native side as int, float or float[]: a Double is
                // narrowed to float, and in a list only Float and Double elements are kept while
                // any other element becomes 0.0f. Values of other types are skipped.
                if (value instanceof Integer) {
                    glTarget.setParam(name, (Integer) value);
                } else if (value instanceof Float) {
                    glTarget.setParam(name, (Float) value);
                } else if (value instanceof Double) {
                    glTarget.setParam(name, ((Double) value).floatValue());
                } else if (value instanceof float[]) {
                    glTarget.setParam(name, (float[]) value);
                } else if (value instanceof ArrayList) {
                    ArrayList arrayList = (ArrayList) value;
                    float[] array = new float[arrayList.size()];
                    for (int i = 0; i < arrayList.size(); ++i) {
                        Object valueTemp = arrayList.get(i);
                        if (valueTemp instanceof Float) {
                            array[i] = (float) valueTemp;
                        } else if (valueTemp instanceof Double) {
                            array[i] = ((Double) valueTemp).floatValue();
                        } else {
                            array[i] = 0.0f;
                        }
                    }
                    glTarget.setParam(name, array);
                } else if (value instanceof String) {
                    // String params are image paths. The texture is cached per target and param
                    // name, and reloaded only when the stored path differs.
                    String uniqueKey = wgTarget.getKey() + ":" + name;
                    WGTextureInfo info = mTargetTextureMap.get(uniqueKey);
                    String path = (String) value;
                    if (info == null || !path.equals(info.getPath())) {
                        byte[] sourceArr = mEngineCallback.getBytes(engineId,1, path);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(sourceArr, 0, sourceArr.length);
                        // bling_target 纹理需要翻转y
                        if (bitmap != null && wgTarget.getName().startsWith("bling_target")) {
                            bitmap = createFlippedBitmap(bitmap, false, true);
                        }
                        int textureId = 0;
                        // The GL texture is created once per target and parameter, then refilled
                        // in place when the path changes. filter_mask_target textures use nearest
                        // filtering with edge clamping; all others use the default TextureConfig.
                        if (info == null) {
                            info = new WGTextureInfo();
                            TextureConfig textureConfig = null;
                            if ("filter_mask_target".equals(wgTarget.getName())) {
                                textureConfig = new TextureConfig(GLES20.GL_NEAREST, GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_TEXTURE_2D);
                            } else {
                                textureConfig = new TextureConfig();
                            }
                            textureId = GLUtility.createTexture(textureConfig);
                            info.setTextureId(textureId);
                            info.setPath(path);
                            mTargetTextureMap.put(uniqueKey, info);
                        } else {
                            textureId = info.getTextureId();
                            info.setPath(path);
                        }
                        GLUtility.updateTexture(textureId, bitmap);
                    }
                    // The parameter is set to the texture id, not to the path string.
                    glTarget.setParam(name, info.getTextureId());
                }
            }
        }

        // A root model gains the target directly. A parent target is first unlinked in both
        // directions so a repeated link, or one pointing the other way, does not remain before the
        // new link is added.
        if (model != null) {
            model.addTarget(glTarget);
        }
        if (target != null) {
            target.disconnectTarget(glTarget);
            glTarget.disconnectTarget(target);
            target.addTarget(glTarget);
        }

        // The recursion stops at targets with no children; null and empty lists are treated alike.
        List<WGTarget> targets = wgTarget.getTargets();
        if (targets == null || targets.isEmpty()) {
            return;
        }

        for (WGTarget t : targets) {
            connectTarget(glTarget, t, prevWidth, prevHeight);
        }
    }

    /**
     * Builds T * S(scaleX, -scaleY) * R(angle) * S(1, ratio). Because android.opengl.Matrix
     * multiplies on the right, a vertex is first squashed to the texture's aspect, then rotated,
     * scaled, mirrored vertically and translated. Example: a 1000x500 texture gives ratio 0.5, so
     * the unit quad is half as tall before rotation, which keeps the image's proportions at any
     * angle.
     */
    private void setModelMatrixFromModelTransform(Model glModel, WGModel wgModel) {
        float[] matrix = glModel.getMatrix();
        float ratio = glModel.getTextureHeight() * 1.0f / glModel.getTextureWidth();
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, wgModel.getTranslationX(), wgModel.getTranslationY(), 0.0f);
        Matrix.scaleM(matrix, 0, wgModel.getScaleX(), -wgModel.getScaleY(), 1.0f);
        Matrix.rotateM(matrix, 0, wgModel.getAngle(), 0.0f, 0.0f, 1.0f);
        Matrix.scaleM(matrix, 0, 1.0f, ratio, 1.0f);
        glModel.setMatrix(matrix);
    }

    /**
     * Same order as the draw matrix but from the blend fields and with no vertical mirror. Aspect
     * scaling is applied only to a model tagged "PhotoAboveBackground", and then relative to the
     * first model whose tag starts with "photoBackground"; other models get no aspect scaling
     * here.
     */
    private void setModelBlendMatrixFromModelTransform(Model glModel, WGModel wgModel, WGWorkspace workspace) {
        float[] matrix = glModel.getMatrix();
        float ratio = glModel.getTextureHeight() * 1.0f / glModel.getTextureWidth();
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, wgModel.getBlendTranslationX(), wgModel.getBlendTranslationY(), 0.0f);
        Matrix.scaleM(matrix, 0, wgModel.getBlendScaleX(), wgModel.getBlendScaleY(), 1.0f);
        Matrix.rotateM(matrix, 0, wgModel.getBlendAngle(), 0.0f, 0.0f, 1.0f);
        if ("PhotoAboveBackground".equals(wgModel.getTag())) {
            List<WGModel> models = workspace.getModels();
            if (models != null) {
                for (WGModel m : models) {
                    String tag = m.getTag();
                    if (tag != null && tag.startsWith("photoBackground")) {
                        String[] arr = tag.split("_");
                        int width = Integer.parseInt(arr[1]);
                        int height = Integer.parseInt(arr[2]);
                        float backgroundRatio = height * 1.0f / width;
                        // Example: photo texture 1000x1500 (ratio 1.5) against a 1080x1920
                        // background (ratio 1.78) gives 0.84, so ratio < backgroundRatio and y is
                        // scaled by 1.5. A 1000x500 photo (ratio 0.5) against a 1920x1080
                        // background (0.5625) gives 0.89, again scaling y, here by 0.5. A ratio
                        // 2.0 photo against 1.78 scales x by 0.5.
                        double ratioToBackground = ratio / backgroundRatio;
                        // 宽高比几乎相同
                        if (ratioToBackground > 0.999 && ratioToBackground < 1.001) {
                            if (width > height) {
                                Matrix.scaleM(matrix, 0, 1.0f / ratio, 1.0f, 1.0f);
                            } else {
                                Matrix.scaleM(matrix, 0, 1.0f, ratio, 1.0f);
                            }
                        } else if (ratio < backgroundRatio) {
                            Matrix.scaleM(matrix, 0, 1.0f, ratio, 1.0f);
                        } else {
                            Matrix.scaleM(matrix, 0, 1.0f / ratio, 1.0f, 1.0f);
                        }
                        break;
                    }
                }
            }
        }
        glModel.setMatrixForBlend(matrix);
    }

    /**
     * Depth-first key search used to decide which cached targets survive an update; a null child
     * list is treated as a leaf.
     */
    private boolean checkIfTargetsContainKey(WGTarget target, String key) {
        if (target.getKey().equals(key)) {
            return true;
        }
        List<WGTarget> list = target.getTargets();
        if (list != null) {
            for (WGTarget t : list) {
                if (checkIfTargetsContainKey(t, key)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Bitmap captureTarget(String targetKey) {
        return captureTarget(targetKey, true);
    }

    /**
     * Returns null for an unknown key, which capture reports as null bytes. Reads width*height*4
     * RGBA bytes from the target, e.g. 512x512 gives 1,048,576 bytes, and copies them into a
     * bitmap. With needFlip, the rows are redrawn mirrored about the horizontal centre line into a
     * second bitmap.
     */
    private Bitmap captureTarget(String targetKey, boolean needFlip) {
        Target target = mTargetMap.get(targetKey);
        if (target == null) {
            return null;
        }
        int width = target.getWidth();
        int height = target.getHeight();
        int length = width * height * 4;
        byte[] bytes = new byte[length];
        target.nativeReadPixels(bytes);
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.put(bytes);
        buffer.position(0);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        Bitmap flippedBitmap = null;
        if (needFlip) {
            flippedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(flippedBitmap);
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            // 垂直翻转
            matrix.preScale(1.0f, -1.0f, width / 2.0f, height / 2.0f);
            canvas.drawBitmap(bitmap, matrix, null);
        } else {
            flippedBitmap = bitmap;
        }
        return flippedBitmap;
    }

    // 按x轴和/或y轴翻转bitmap
    public static Bitmap createFlippedBitmap(Bitmap source, boolean xFlip, boolean yFlip) {
        // Scaling by -1 about the centre mirrors the image in place, so the result keeps the
        // source's size and position. The source bitmap is neither changed nor recycled. With both
        // flags false, the matrix is identity.
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postScale(xFlip ? -1 : 1, yFlip ? -1 : 1, source.getWidth() / 2f, source.getHeight() / 2f);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Host-side hooks used by the engine. Each hook that takes a Result is called on the UI
     * thread, with the Result passed along so the host can answer it.
     */
    public interface FlutterWgEngineCallback {
        /**
         * Returns the bytes for a path: type 0 for model sources, 1 for target parameter images.
         * Callers read the array's length straight away, so the result must be an array, not null.
         */
        byte[] getBytes(String engineId, int type, String path);

        /**
         * Receives the JPEG bytes of a captured target, or null when the key has no target.
         */
        void onCapturedBytes(MethodChannel.Result result, byte[] bytes);

        /**
         * Called once the engine's surface is ready, from either init variant.
         */
        void onInitCompleted(MethodChannel.Result result);
    }
}
