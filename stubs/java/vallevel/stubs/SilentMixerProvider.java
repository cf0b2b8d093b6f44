package vallevel.stubs;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, on the test class path only: a Java Sound mixer whose clips take
 * the audio and play nothing. MicroEmulator's MMAPI players open a Java Sound clip, which a
 * machine with no sound card (such as CI) cannot give; with this mixer the game's players are
 * made and started there too.
 */
public class SilentMixerProvider extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "vallevel", "Stand-in sound card", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) line(Mixer.class);
    }

    private static Object line(Class<?> type) {
        return Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(), new Class<?>[] { type }, new Silent());
    }

    /**
     * The mixer offers clips; a clip is open between open and close and running between start
     * (or loop) and stop. Everything else answers false, zero, nothing or an empty list.
     */
    private static final class Silent implements InvocationHandler {
        private boolean open, running;

        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
            case "getMixerInfo":
                return INFO;
            case "isLineSupported":
                return ((Line.Info) args[0]).getLineClass().isAssignableFrom(Clip.class);
            case "getLine":
                return line(Clip.class);
            case "getSourceLineInfo":
                return new Line.Info[] { new Line.Info(Clip.class) };
            case "getMaxLines":
                return AudioSystem.NOT_SPECIFIED;
            case "open":
                open = true;
                return null;
            case "close":
                open = running = false;
                return null;
            case "isOpen":
                return open;
            case "start":
            case "loop":
                running = true;
                return null;
            case "stop":
                running = false;
                return null;
            case "isRunning":
            case "isActive":
                return running;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "Silent " + method.getDeclaringClass().getSimpleName();
            default:
                Class<?> type = method.getReturnType();
                if (type == boolean.class)
                    return false;
                if (type.isArray())
                    return Array.newInstance(type.getComponentType(), 0);
                if (type == int.class)
                    return 0;
                if (type == long.class)
                    return 0L;
                if (type == float.class)
                    return 0f;
                return null;
            }
        }
    }
}
