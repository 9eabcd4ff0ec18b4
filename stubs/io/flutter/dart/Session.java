// The start's session under Robolectric: launches MainActivity through Host, then runs each line of
// standard input:
//   <channel> <method> [<json arguments>]   calls a channel; prints success/error/notImplemented/no answer
//   :grant | :deny | :deny-forever          answers the pending permission request
//   :result <resultCode> [<json extras>]    delivers an activity result to the last activity started for one
//   :wechat <auth|share|pay> <errCode> [<code>]  WeChat's answer, delivered as WeChat does
//   :install <package>                      installs another app (WeChat, QQ, Weibo, a store...)
//   :keyboard <height>                      shows the soft keyboard with that height (0 hides it)
//   :screenshot                             takes a screenshot as Android does
//   :wait <ms>                              runs the app for a while
// Calls from the app to Dart print as "dart <channel> <method> <json arguments>", screens that the
// app starts as "start <action> <data> type=<type> package=<package or component> [stream=<uri>]".
package io.flutter.dart;

import android.content.Intent;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Session {
    private Host host;
    private int printedDartCalls;
    private int outputFiles;

    @Test
    public void run() throws IOException {
        host = Host.launch();
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                if (line.startsWith(":")) {
                    hostCommand(line.substring(1).trim().split("\\s+", 3));
                } else {
                    String[] parts = line.split("\\s+", 3);
                    Object arguments = parts.length > 2 ? fromJson(new org.json.JSONTokener(parts[2]).nextValue()) : null;
                    Host.Answer answer = host.call(parts[0], parts.length > 1 ? parts[1] : "", arguments);
                    printDartCalls();
                    printStartedActivities();
                    System.out.println(answer == null ? "no answer" : format(answer));
                }
                for (Map.Entry<String, Host.Answer> late : host.takeLateAnswers().entrySet()) {
                    System.out.println("answer to " + late.getKey() + ": " + format(late.getValue()));
                }
            } catch (Exception e) {
                System.out.println("console error " + e);
            }
            System.out.flush();
        }
    }

    private void hostCommand(String[] command) throws JSONException, IOException {
        switch (command[0]) {
            case "grant":
            case "deny":
            case "deny-forever":
                if (!host.answerPermissionRequest("grant".equals(command[0]), "deny".equals(command[0]))) {
                    System.out.println("no permission request");
                    return;
                }
                break;
            case "result": {
                Intent data = new Intent();
                if (command.length > 2) {
                    JSONObject extras = new JSONObject(command[2]);
                    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        Object value = extras.get(key);
                        if (value instanceof Integer) {
                            data.putExtra(key, (Integer) value);
                        } else {
                            data.putExtra(key, String.valueOf(value));
                        }
                    }
                }
                if (!host.deliverActivityResult(Integer.parseInt(command[1]), data)) {
                    System.out.println("no activity started for a result");
                    return;
                }
                break;
            }
            case "wechat":
                String[] answer = command[2].split("\\s+");
                host.deliverWechatAnswer(command[1], Integer.parseInt(answer[0]), answer.length > 1 ? answer[1] : null);
                break;
            case "install":
                Host.installApp(command[1]);
                break;
            case "keyboard":
                host.keyboard(Integer.parseInt(command[1]));
                break;
            case "screenshot":
                System.out.println("saved " + host.screenshot());
                break;
            case "wait":
                long end = System.currentTimeMillis() + Long.parseLong(command[1]);
                host.waitUntil(() -> System.currentTimeMillis() > end, Long.parseLong(command[1]) + 1000);
                break;
            default:
                System.out.println("unknown host command " + command[0]);
                return;
        }
        host.waitUntil(() -> false, 300);
        printDartCalls();
        printStartedActivities();
        System.out.println("ok");
    }

    private String format(Host.Answer answer) throws JSONException {
        return answer.kind + (answer.value == null && !answer.isSuccess() ? "" : " " + toJson(answer.value));
    }

    private void printDartCalls() throws JSONException {
        List<Host.DartCall> calls;
        synchronized (host.dartCalls) {
            calls = new ArrayList<>(host.dartCalls.subList(printedDartCalls, host.dartCalls.size()));
            printedDartCalls = host.dartCalls.size();
        }
        for (Host.DartCall call : calls) {
            System.out.println("dart " + call.channel + " " + call.call.method + " " + toJson(call.call.arguments));
        }
    }

    private void printStartedActivities() {
        for (Intent intent : host.takeStartedActivities()) {
            System.out.println("start " + describe(intent));
        }
    }

    /** A chooser shows the intent that it offers in brackets. */
    private static String describe(Intent intent) {
        String target = intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getPackage();
        Object stream = intent.getExtras() == null ? null : intent.getExtras().get(Intent.EXTRA_STREAM);
        Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getAction() + " " + intent.getDataString() + " type=" + intent.getType() + " package=" + target
                + (stream == null ? "" : " stream=" + stream) + (offered == null ? "" : " [" + describe(offered) + "]");
    }

    /** JSON objects become maps, arrays lists, {"$file": path} that file's bytes. */
    static Object fromJson(Object json) throws IOException, JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.length() == 1 && object.has("$file")) {
                return Files.readAllBytes(new File(object.getString("$file")).toPath());
            }
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (json == JSONObject.NULL) {
            return null;
        }
        return json;
    }

    /** Byte arrays are written to files and shown as {"$file": path, "length": n}. */
    String toJson(Object value) throws JSONException {
        Object wrapped = wrap(value);
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
    }

    private Object wrap(Object value) throws JSONException {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            File file = new File("target/console", "answer-" + (++outputFiles) + ".bin");
            file.getParentFile().mkdirs();
            try {
                Files.write(file.toPath(), bytes);
            } catch (IOException e) {
                throw new JSONException(e.toString());
            }
            return new JSONObject().put("$file", file.getAbsolutePath()).put("length", bytes.length);
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(wrap(item));
            }
            return array;
        }
        if (value == null) {
            return JSONObject.NULL;
        }
        return JSONObject.wrap(value);
    }
}
