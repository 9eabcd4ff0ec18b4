/*
 * Routes calls on the core channel to FlutterWgEngine objects kept in a map keyed by the engineId
 * that Dart sends, and answers image size and colour queries itself. "init" creates a Flutter
 * texture and an engine that answers with the texture id; "initOffScreen" makes one without a
 * texture that answers with null. Both destroy any engine already under that id. Later calls look
 * the engine up by id, and "setWorkspace" turns nested Dart maps into WGWorkspace, WGModel and
 * WGTarget objects. Engines and the colour queries get image bytes through getImageBytes, which
 * calls back into Dart over the same channel and blocks until Dart answers.
 */
package com.belribex.flutter_wg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;

import androidx.palette.graphics.Palette;

import com.belribex.flutter_wg.entity.WGModel;
import com.belribex.flutter_wg.entity.WGTarget;
import com.belribex.flutter_wg.entity.WGWorkspace;
import com.belribex.flutter_wg.util.BitmapHelper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles the "com.belribex.wg/core" channel and keeps one FlutterWgEngine per engineId. All engines
 * share a pool of three threads.
 */
public class FlutterWgImpl  implements MethodChannel.MethodCallHandler {

    /**
     * Used only to reach the UI thread through runOnUiThread.
     */
    private Activity mActivity;
    /**
     * The channel this handler serves; getImageBytes also uses it to call "getBytesFromKey" on the
     * Dart side.
     */
    private MethodChannel mMethodChannel;
    /**
     * Source of the SurfaceTexture entries that on-screen engines draw into.
     */
    private final TextureRegistry mTextureRegistry;
    /**
     * Not synchronized; it is read and written only in the handler methods below, which are called
     * from onMethodCall.
     */
    private Map<String, FlutterWgEngine> mEngineMap;
    /**
     * Handed to every engine, so all engines share the same three threads.
     */
    ExecutorService mExecutor;

    public FlutterWgImpl(Activity activity, TextureRegistry registrar, MethodChannel methodChannel) {
        this.mActivity = activity;
        this.mTextureRegistry = registrar;
        this.mMethodChannel = methodChannel;
        this.mEngineMap = new HashMap<>();

        mExecutor = Executors.newFixedThreadPool(3);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Unchecked cast; every handler reads its keys from this map.
        Map<String, Object> arguments = (Map<String, Object>) call.arguments;
        switch (call.method) {
            case "init":
                handleFlutterCallInit(arguments, result);
                break;
            case "initOffScreen":
                handleFlutterCallInitOffScreen(arguments, result);
                break;
            case "destroy":
                handleFlutterCallDestroy(arguments, result);
                break;
            case "resume":
                handleFlutterCallResume(arguments, result);
                break;
            case "pause":
                handleFlutterCallPause(arguments, result);
                break;
            case "setWorkspace":
                handleFlutterCallSetWorkspace(arguments, result);
                break;
            case "capture":
                handleFlutterCallCapture(arguments, result);
                break;
            case "getImageSize":
                handleFlutterCallGetImageSize(arguments, result);
                break;
            case "getImagePrimaryColor":
                handleFlutterCallGetImagePrimaryColor(arguments, result);
                break;
            case "getImagePrimaryColors":
                handleFlutterCallGetImagePrimaryColors(arguments, result);
                break;
            case "getImagePrimaryColorsWithImageBytes":
                handleFlutterCallGetImagePrimaryColorsWithImageBytes(arguments, result);
                break;
            default:
                // Any other method name is answered as not implemented.
                result.notImplemented();
        }
    }

    private void handleFlutterCallInit(Map<String, Object> arguments, final MethodChannel.Result result) {
        // A new texture entry is made on every "init", including one that replaces an engine under
        // the same id; its id is the reply sent once the engine finishes.
        final TextureRegistry.SurfaceTextureEntry entry = mTextureRegistry.createSurfaceTexture();
        SurfaceTexture surfaceTexture = entry.surfaceTexture();
        String engineId = (String) arguments.get("engineId");
        // An existing engine with the same id is destroyed before it is replaced in the map.
        FlutterWgEngine engine = mEngineMap.get(engineId);
        if (engine != null) {
            // Passing null means no reply is sent for the engine being replaced; only the new
            // call's Result is answered.
            engine.destroy(null);
        }
        // onInitCompleted answers with the texture id so Dart can show the texture,
        // onCapturedBytes passes the capture through, and getBytes goes to Dart through
        // getImageBytes.
        engine = new FlutterWgEngine(engineId, mActivity, mExecutor, new FlutterWgEngine.FlutterWgEngineCallback() {
            @Override
            public void onInitCompleted(MethodChannel.Result result) {
                result.success(entry.id());
            }

            @Override
            public void onCapturedBytes(MethodChannel.Result result, byte[] bytes) {
                result.success(bytes);
            }

            @Override
            public byte[] getBytes(String engineId, int type, String path) {
                return getImageBytes(engineId, type, path);
            }
        });
        // The engine is stored before init, so later calls find it by id even while init is still
        // running.
        mEngineMap.put(engineId, engine);
        // width and height must arrive as Dart ints; this handler sends no reply itself, and the
        // answer comes from onInitCompleted.
        engine.init(entry,
                surfaceTexture,
                (int) arguments.get("width"),
                (int) arguments.get("height"),
                result);
    }

    private void handleFlutterCallInitOffScreen(Map<String, Object> arguments, final MethodChannel.Result result) {
        String engineId = (String) arguments.get("engineId");
        FlutterWgEngine engine = mEngineMap.get(engineId);
        if (engine != null) {
            engine.destroy(null);
        }
        // Same callback as the on-screen "init", except onInitCompleted answers null because there
        // is no texture id.
        engine = new FlutterWgEngine(engineId, mActivity, mExecutor, new FlutterWgEngine.FlutterWgEngineCallback() {
            @Override
            public void onInitCompleted(MethodChannel.Result result) {
                result.success(null);
            }

            @Override
            public void onCapturedBytes(MethodChannel.Result result, byte[] bytes) {
                result.success(bytes);
            }

            @Override
            public byte[] getBytes(String engineId, int type, String path) {
                return getImageBytes(engineId, type, path);
            }
        });
        mEngineMap.put(engineId, engine);
        // width and height must arrive as Dart ints; the reply comes from onInitCompleted.
        engine.init((int) arguments.get("width"), (int) arguments.get("height"), result);
    }

    /**
     * An unknown or missing engineId is answered with null at once. A known one is destroyed first
     * and then removed from the map.
     */
    private void handleFlutterCallDestroy(Map<String, Object> arguments, MethodChannel.Result result) {
        String engineId = (String) arguments.get("engineId");
        if (engineId == null) {
            result.success(null);
            return;
        }
        FlutterWgEngine engine = mEngineMap.get(engineId);
        if (engine == null) {
            result.success(null);
            return;
        }
        // The engine gets this call's Result and answers it; the map entry is removed at once.
        engine.destroy(result);
        mEngineMap.remove(engineId);
    }

    /**
     * Missing or unknown ids are ignored; every call is answered with null.
     */
    private void handleFlutterCallResume(Map<String, Object> arguments, MethodChannel.Result result) {
        String engineId = (String) arguments.get("engineId");
        if (engineId == null) {
            result.success(null);
            return;
        }
        FlutterWgEngine engine = mEngineMap.get(engineId);
        if (engine == null) {
            result.success(null);
            return;
        }
        engine.resume();
        result.success(null);
    }

    /**
     * Mirrors resume: missing or unknown ids are ignored, and every call is answered with null.
     */
    private void handleFlutterCallPause(Map<String, Object> arguments, MethodChannel.Result result) {
        String engineId = (String) arguments.get("engineId");
        if (engineId == null) {
            result.success(null);
            return;
        }
        FlutterWgEngine engine = mEngineMap.get(engineId);
        if (engine == null) {
            result.success(null);
            return;
        }
        engine.pause();
        result.success(null);
    }

    /**
     * Builds a WGTarget from one Dart map, recursing into its "targets" list. Every level must
     * carry that list, empty for a leaf, because the loop iterates it without a null check. For
     * example, a map with two children that each hold an empty list gives a WGTarget with two
     * child WGTargets, each with no children.
     */
    private WGTarget fillTarget(HashMap<String, Object> object) {
        WGTarget target = new WGTarget();
        target.setKey((String) object.get("key"));
        target.setName((String) object.get("name"));
        target.setWidth((Integer) object.get("width"));
        target.setHeight((Integer) object.get("height"));
        target.setScissorTestEnable((Boolean) object.get("scissorTestEnable"));
        // The region is copied only when it arrives as an ArrayList; otherwise
        // setScissorTestRegion is not called. For example, [0, 0, 100, 50] becomes int[]{0, 0,
        // 100, 50}.
        Object maybeScissorTestRegion = object.get("scissorTestRegion");
        if (maybeScissorTestRegion instanceof ArrayList) {
            ArrayList<Integer> regionValues = (ArrayList<Integer>) maybeScissorTestRegion;
            int[] region = new int[regionValues.size()];
            for (int i = 0; i < regionValues.size(); i++) {
                region[i] = regionValues.get(i);
            }
            target.setScissorTestRegion(region);
        }
        // The params map is passed on as the same object, not copied.
        target.setParams((HashMap<String, Object>) object.get("params"));
        List<WGTarget> wgTargets = new ArrayList<>();
        List<HashMap<String, Object>> maybeTargets = (List<HashMap<String, Object>>) object.get("targets");
        for (HashMap<String, Object> hm: maybeTargets) {
            wgTargets.add(fillTarget(hm));
        }
        target.setTargets(wgTargets);
        return target;
    }

    private void handleFlutterCallSetWorkspace(Map<String, Object> arguments, final MethodChannel.Result result) {
        String engineId = (String) arguments.get("engineId");
        if (engineId == null) {
            result.success(null);
            return;
        }
        FlutterWgEngine engine = mEngineMap.get(engineId);
        if (engine == null) {
            result.success(null);
            return;
        }
        // The list is attached before it is filled, so each model added in the loop ends up in the
        // workspace.
        WGWorkspace workspace = new WGWorkspace();
        List<WGModel> modelList = new ArrayList<>();
        workspace.setModels(modelList);
        HashMap<String, Object> workspaceHM = (HashMap<String, Object>) arguments.get("workspace");
        // The "workspace" map must carry a "models" list; each entry becomes one WGModel in the
        // same order.
        List<HashMap<String, Object>> models = (List<HashMap<String, Object>>) workspaceHM.get("models");
        for (HashMap<String, Object> model: models) {
            WGModel m = new WGModel();
            m.setKey((String) model.get("key"));
            m.setTag((String) model.get("tag"));
            m.setPath((String) model.get("path"));
            m.setBlendMode((Integer) model.get("blendMode"));
            // Fractional fields must arrive as Dart doubles (Java Double) and are narrowed to
            // float; a whole number sent as a Dart int would fail the Double cast.
            m.setBlendValue(((Double) model.get("blendValue")).floatValue());
            m.setGlBlendEnable((Boolean) model.get("glBlendEnable"));
            m.setGlBlendSrcColorFactor((Integer) model.get("glBlendSrcColorFactor"));
            m.setGlBlendSrcAlphaFactor((Integer) model.get("glBlendSrcAlphaFactor"));
            m.setGlBlendDstColorFactor((Integer) model.get("glBlendDstColorFactor"));
            m.setGlBlendDstAlphaFactor((Integer) model.get("glBlendDstAlphaFactor"));
            m.setTransparent(((Double) model.get("transparent")).floatValue());
            m.setScaleX(((Double) model.get("scaleX")).floatValue());
            m.setScaleY(((Double) model.get("scaleY")).floatValue());
            m.setTranslationX(((Double) model.get("translationX")).floatValue());
            m.setTranslationY(((Double) model.get("translationY")).floatValue());
            m.setWidth(((Double) model.get("width")).floatValue());
            m.setHeight(((Double) model.get("height")).floatValue());
            m.setAngle(((Double) model.get("angle")).floatValue());
            // horFlip, blendMode, the GL factors and imageOrientation are integer fields and must
            // arrive as Dart ints.
            m.setHorFlip((Integer) model.get("horFlip"));
            m.setDisable((Boolean) model.get("disable"));
            List<WGTarget> wgTargets = new ArrayList<>();
            List<HashMap<String, Object>> targets = (List<HashMap<String, Object>>) model.get("targets");
            // Each model's "targets" list is required, and each entry is converted through
            // fillTarget with its nested targets.
            for (HashMap<String, Object> t: targets) {
                wgTargets.add(fillTarget(t));
            }
            m.setTargets(wgTargets);
            m.setBlendScaleX(((Double) model.get("blendScaleX")).floatValue());
            m.setBlendScaleY(((Double) model.get("blendScaleY")).floatValue());
            m.setBlendTranslationX(((Double) model.get("blendTranslationX")).floatValue());
            m.setBlendTranslationY(((Double) model.get("blendTranslationY")).floatValue());
            m.setBlendAngle(((Double) model.get("blendAngle")).floatValue());
            m.setImageOrientation((Integer) model.get("imageOrientation"));

            modelList.add(m);
        }

        // The engine gets the finished workspace, the "releaseUnusedFramebuffer" flag and this
        // call's Result, and it sends the reply.
        engine.setWorkspace(workspace, (Boolean) arguments.get("releaseUnusedFramebuffer"), result);
    }

    private void handleFlutterCallCapture(Map<String, Object> arguments, final MethodChannel.Result result) {
        String engineId = (String) arguments.get("engineId");
        FlutterWgEngine engine = mEngineMap.get(engineId);
        // The engine gets the key and the Result; this handler sends no reply of its own.
        engine.capture((String) arguments.get("key"), result);
    }

    private void handleFlutterCallGetImageSize(final Map<String, Object> arguments, final MethodChannel.Result result) {
        // A fresh thread per call keeps decoding off the UI thread; the reply is posted back to
        // it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] imageByte = (byte[]) arguments.get("imageByte");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the header is read and no pixels are allocated. For a 4000x3000 image the
                // reply is [4000, 3000]; bytes that do not decode give -1 for both.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length, options);
                final ArrayList<Integer> size = new ArrayList<>();
                size.add(options.outWidth);
                size.add(options.outHeight);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.success(size);
                    }
                });
            }
        }).start();
    }

    private void handleFlutterCallGetImagePrimaryColor(final Map<String, Object> arguments, final MethodChannel.Result result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String engineId = (String) arguments.get("engineId");
                String imagePath = (String) arguments.get("imagePath");
                // Type 0 is sent to Dart with the path; this worker thread waits in getImageBytes
                // until Dart answers.
                byte[] bytes = getImageBytes(engineId, 0, imagePath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = BitmapHelper.calculateInSampleSize(options, 256, true);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Bytes that do not decode have no colours: the answer is null.
                if (bitmap == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            result.success(null);
                        }
                    });
                    return;
                }
                Palette palette = Palette.from(bitmap).generate();
                // The swatches are copied into a new list so that the list can be sorted.
                List<Palette.Swatch> swatches = new ArrayList<>(palette.getSwatches());
                Collections.sort(swatches, new Comparator<Palette.Swatch>() {
                    @Override
                    public int compare(Palette.Swatch swatch1, Palette.Swatch swatch2) {
                        // swatch2 is compared with swatch1, so the order is by descending
                        // population: populations 10, 40 and 25 sort to 40, 25, 10.
                        return Integer.valueOf(swatch2.getPopulation()).compareTo(swatch1.getPopulation());
                    }
                });
                // A palette with no swatches has no primary colour: the answer is null.
                final Integer color = swatches.isEmpty() ? null : swatches.get(0).getRgb();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.success(color);
                    }
                });
            }
        }).start();
    }

    /**
     * Same path as getImagePrimaryColor, but the reply holds every swatch colour in descending
     * population, and a palette with no swatches gives an empty list rather than null.
     */
    private void handleFlutterCallGetImagePrimaryColors(final Map<String, Object> arguments, final MethodChannel.Result result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String engineId = (String) arguments.get("engineId");
                String imagePath = (String) arguments.get("imagePath");
                byte[] bytes = getImageBytes(engineId, 0, imagePath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = BitmapHelper.calculateInSampleSize(options, 256, true);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Bytes that do not decode have no colours: the answer is null.
                if (bitmap == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            result.success(null);
                        }
                    });
                    return;
                }
                Palette palette = Palette.from(bitmap).generate();
                List<Palette.Swatch> swatches = new ArrayList<>(palette.getSwatches());
                Collections.sort(swatches, new Comparator<Palette.Swatch>() {
                    @Override
                    public int compare(Palette.Swatch swatch1, Palette.Swatch swatch2) {
                        return Integer.valueOf(swatch2.getPopulation()).compareTo(swatch1.getPopulation());
                    }
                });
                // The colours are ARGB ints in the sorted swatch order; the first one is the
                // colour that getImagePrimaryColor returns.
                final List<Integer> colors = new ArrayList<>();
                for (Palette.Swatch swatch : swatches) {
                    colors.add(swatch.getRgb());
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.success(colors);
                    }
                });
            }
        }).start();
    }

    /**
     * Same as getImagePrimaryColors, except the bytes come in the call itself rather than from
     * Dart, so no engine is needed.
     */
    private void handleFlutterCallGetImagePrimaryColorsWithImageBytes(final Map<String, Object> arguments, final MethodChannel.Result result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = (byte[]) arguments.get("imageByte");
                if (bytes == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            result.success(null);
                        }
                    });
                    return;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = BitmapHelper.calculateInSampleSize(options, 256, true);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Bytes that do not decode are answered with null, like null bytes.
                if (bitmap == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            result.success(null);
                        }
                    });
                    return;
                }
                Palette palette = Palette.from(bitmap).generate();
                List<Palette.Swatch> swatches = new ArrayList<>(palette.getSwatches());
                Collections.sort(swatches, new Comparator<Palette.Swatch>() {
                    @Override
                    public int compare(Palette.Swatch swatch1, Palette.Swatch swatch2) {
                        return Integer.valueOf(swatch2.getPopulation()).compareTo(swatch1.getPopulation());
                    }
                });
                // The colours are listed from the most populous swatch to the least.
                final List<Integer> colors = new ArrayList<>();
                for (Palette.Swatch swatch : swatches) {
                    colors.add(swatch.getRgb());
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.success(colors);
                    }
                });
            }
        }).start();
    }

    // Asks the Dart side for the bytes on the UI thread and blocks the caller until it answers.
    private synchronized byte[] getImageBytes(final String engineId, final int type, final String path) {
        // A one-slot holder lets the inner callback store the answer. Its starting value, a
        // one-byte array, is what gets returned when Dart answers with an error or with
        // notImplemented.
        final byte[][] imageBytes = new byte[1][1];
        // Each of the three Result branches counts the latch down once, so the waiting caller is
        // released however Dart answers.
        CountDownLatch latch = new CountDownLatch(1);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> arguments = new HashMap<>();
                arguments.put("engineId", engineId);
                arguments.put("type", type);
                arguments.put("path", path);
                // invokeMethod is called inside the runnable posted to the UI thread, which is
                // where Flutter channel calls must be made.
                mMethodChannel.invokeMethod("getBytesFromKey", arguments, new MethodChannel.Result() {
                    @Override
                    public void success(Object o) {
                        imageBytes[0] = (byte[]) o;
                        latch.countDown();
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        latch.countDown();
                    }

                    @Override
                    public void notImplemented() {
                        latch.countDown();
                        // The latch is already released before the throw, so the waiting caller
                        // returns, and the exception is raised on the UI thread.
                        throw new IllegalStateException("getBytesFromKey notImplemented");
                    }
                });
            }
        });
        // The caller must not be the UI thread: it would block waiting for a runnable that only
        // the UI thread can run. Because the method is synchronized, requests to Dart go out one
        // at a time.
        try {
            latch.await();
        } catch (InterruptedException e) {
            // If the wait is interrupted, the stack trace is printed and whatever the holder has
            // at that moment is returned.
            e.printStackTrace();
        }
        return imageBytes[0];
    }
}
