import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in the emulator headless, as the README's start command runs it, and drives it
 * frame by frame: the game's own thread is left painting nothing (its canvas is taken off the
 * display), and each frame calls the canvas's paint with 50 ms of game time. An exception that
 * the game prints fails the frame.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static Game current;
    final Canvas canvas;
    final Class<?> canvasClass;
    final Image screen;
    private final Method paint;
    private final Method keyPressed;
    private final Method keyReleased;
    private int steering;

    private Game(Canvas canvas) throws Exception {
        this.canvas = canvas;
        canvasClass = canvas.getClass();
        screen = Image.createImage(128, 128);
        paint = canvasClass.getMethod("paint", Graphics.class);
        keyPressed = canvasClass.getMethod("keyPressed", int.class);
        keyReleased = canvasClass.getMethod("keyReleased", int.class);
    }

    /** A new game, booted to the sound question; the one before is ended. */
    static Game start() throws Exception {
        if (current != null) {
            current.set("gameState", -1);
        }
        String jad = "racing.jad";
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", jad, "GloftASP3"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(midlet);
        for (int i = 0; i < 500 && !(display.getCurrent() instanceof Canvas); i++) {
            Thread.sleep(10);
        }
        Canvas canvas = (Canvas) display.getCurrent();
        Canvas idle = new Canvas() {
            protected void paint(Graphics g) {}
        };
        display.setCurrent(idle);
        // Once the paints that the game's thread queued before are done, the test alone paints.
        AtomicBoolean done = new AtomicBoolean();
        display.callSerially(() -> done.set(true));
        for (int i = 0; i < 500 && !(done.get() && display.getCurrent() == idle); i++) {
            Thread.sleep(10);
        }
        current = new Game(canvas);
        current.frame();
        current.set("splashStartTime", 0L);
        current.until("gameState", 4, 50);
        return current;
    }

    /** One frame of 50 ms. */
    Game frame() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            set("frameTime", System.currentTimeMillis() - 50);
            paint.invoke(canvas, screen.getGraphics());
        } finally {
            System.setErr(err);
        }
        if (printed.size() > 0) {
            throw new AssertionError("the game printed: " + printed);
        }
        return this;
    }

    Game frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
        return this;
    }

    /** Frames until the static field holds the value, at most limit frames. */
    Game until(String field, Object value, int limit) throws Exception {
        for (int i = 0; i < limit && !value.equals(get(field)); i++) {
            frame();
        }
        if (!value.equals(get(field))) {
            throw new AssertionError(field + " is " + get(field) + ", not " + value);
        }
        return this;
    }

    /** A key pressed for one frame and released. */
    Game press(int key) throws Exception {
        keyPressed.invoke(canvas, key);
        frame();
        keyReleased.invoke(canvas, key);
        return frame();
    }

    Game hold(int key) throws Exception {
        keyPressed.invoke(canvas, key);
        return this;
    }

    Game release(int key) throws Exception {
        keyReleased.invoke(canvas, key);
        return this;
    }

    Object get(String name) throws Exception {
        return field(canvasClass, name).get(null);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(canvasClass, name).set(null, value);
    }

    /** A field of an object of the game, such as a car's, or a static one of a class. */
    static Object of(Object object, String name) throws Exception {
        return object instanceof Class ? field((Class<?>) object, name).get(null) : field(object.getClass(), name).get(object);
    }

    static void put(Object object, String name, Object value) throws Exception {
        field(object.getClass(), name).set(object, value);
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : canvasClass.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** From the sound question, answered no, to the main menu. */
    Game toMainMenu() throws Exception {
        return press(DOWN).press(FIRE).frames(2);
    }

    /**
     * From the main menu through the modes, track and car menus into a race of the mode (1 race,
     * 2 points), to the end of the countdown; cash opens every track and car.
     */
    Game race(int mode, int track, int car) throws Exception {
        set("cash", 1000000);
        press(DOWN).press(FIRE);
        if (mode == 2) {
            press(DOWN);
        }
        press(FIRE);
        for (int i = 0; i < track; i++) {
            press(DOWN);
        }
        press(FIRE);
        for (int i = 0; i < car; i++) {
            press(RIGHT);
        }
        press(FIRE).press(DOWN).press(FIRE);
        return until("gameState", 14, 400);
    }

    Object player() throws Exception {
        return get("player");
    }

    /** Frames of driving that keep to laneX target. */
    Game drive(int target, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            drive(target);
        }
        return this;
    }

    /** One frame of driving that steers with the arrow keys toward laneX target. */
    Game drive(int target) throws Exception {
        int laneX = (Integer) of(player(), "laneX");
        int key = laneX > target + 150 ? LEFT : laneX < target - 150 ? RIGHT : 0;
        if (key != steering) {
            if (steering != 0) {
                release(steering);
            }
            if (key != 0) {
                hold(key);
            }
            steering = key;
        }
        return frame();
    }

    /** The colour of a pixel of the screen, 0xRRGGBB. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
