// Stands in for the device's media session service, which Robolectric lacks: what a controller sends a
// session (transport controls, commands) reaches the session's callback, and a session's metadata its controllers.
package com.selbetra.mediafin.stub;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaSession.class)
public class MediaSessionServiceShadow extends ShadowMediaSession {
    @RealObject MediaSession session;

    /** A controller's call `name(package, args...)` becomes the session callback's `onName(package, pid, uid, args...)`. */
    @Implementation
    protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
        Shadow.invokeConstructor(MediaSession.class, session, ClassParameter.from(Context.class, context),
                ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
        Object callback = ReflectionHelpers.getField(session, "mCbStub");
        ISessionController system = session.getSessionToken().getBinder();
        Object routed = Proxy.newProxyInstance(ISessionController.class.getClassLoader(), new Class<?>[] {ISessionController.class},
                (proxy, method, args) -> {
                    int n = args == null ? 0 : args.length;
                    String name = method.getName().replaceFirst("^send", "");
                    name = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    for (Method m : callback.getClass().getMethods()) {
                        if (m.getName().equals(name) && m.getParameterCount() == n + 2) {
                            Object[] all = new Object[n + 2];
                            all[0] = args[0];
                            all[1] = Process.myPid();
                            all[2] = Process.myUid();
                            System.arraycopy(args, 1, all, 3, n - 1);
                            return m.invoke(callback, all);
                        }
                    }
                    return method.invoke(system, args);
                });
        ReflectionHelpers.setField(session.getSessionToken(), "mBinder", routed);
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        for (MediaController c : Controller.controllers) {
            if (c.getSessionToken() == session.getSessionToken()) ((ShadowMediaController) Shadow.extract(c)).executeOnMetadataChanged(metadata);
        }
    }

    /** Controllers, so that a session can reach its own. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        static final List<MediaController> controllers = new ArrayList<>();
        @RealObject MediaController controller;

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers.add(controller);
        }

        @Resetter
        public static void reset() {
            controllers.clear();
        }
    }
}
