package Elvetec.Car2003;

import static org.junit.Assert.fail;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/// The MIDlet running in MicroEmulator, headless, driven as the phone drives it.
// The game's classes come from MicroEmulator's MIDlet class loader, so they are reached by name.
class Phone
{
    final MIDlet midlet;
    final ClassLoader loader;

    private Phone(MIDlet midlet)
    {
        this.midlet = midlet;
        loader = midlet.getClass().getClassLoader();
    }

    /// Starts the MIDlet with a record store kept in memory.
    static Phone start()
    {
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "Elvetec.Car2003.MainClass"});
        return new Phone(MIDletBridge.getCurrentMIDlet()).shown();
    }

    /// Starts the MIDlet again in the same emulator, so the record store is the one this run left.
    Phone restart()
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone(MIDletBridge.getCurrentMIDlet()).shown();
    }

    private Phone shown()
    {
        try
        {
            awaitState(0);
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /// Ends the MIDlet as its own exit does.
    void quit()
    {
        if (get("MainClass", "instance") != null)
            call(null, "MainClass", "quit");
    }

    /// A static field of a game class, private ones included.
    Object get(String type, String name)
    {
        return field(type(type), name, null, null, false);
    }

    int num(String type, String name)
    {
        return ((Number) get(type, name)).intValue();
    }

    void set(String type, String name, Object value)
    {
        field(type(type), name, null, value, true);
    }

    /// An instance field, private ones included.
    static Object member(Object target, String name)
    {
        return field(target.getClass(), name, target, null, false);
    }

    static int number(Object target, String name)
    {
        return ((Number) member(target, name)).intValue();
    }

    static void setMember(Object target, String name, Object value)
    {
        field(target.getClass(), name, target, value, true);
    }

    /// Calls a method by name, private ones included; type names the class of a static method.
    Object call(Object target, String type, String name, Object... args)
    {
        Class<?> c = target != null ? target.getClass() : type(type);
        try
        {
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                    return open(m).invoke(target, args);
            throw new NoSuchMethodException(name);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    Object create(String type)
    {
        try
        {
            return type(type).getConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    Displayable screen()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    void press(int keyCode)
    {
        display().keyPressed(keyCode);
    }

    void release(int keyCode)
    {
        display().keyReleased(keyCode);
    }

    void key(int keyCode)
    {
        press(keyCode);
        release(keyCode);
    }

    /// Fires the command with this label on the screen shown.
    void command(String label) throws Exception
    {
        Displayable d = screen();
        Method m = open(Displayable.class.getDeclaredMethod("getCommands"));
        for (Object c : (Vector<?>) m.invoke(d))
            if (((Command) c).getLabel().equals(label))
            {
                display().commandAction((Command) c, d);
                return;
            }
        fail("no command " + label + " on " + d);
    }

    /// Picks an entry of the main menu.
    void menu(int index) throws Exception
    {
        awaitMenu();
        ((List) screen()).setSelectedIndex(index, true);
        command(Constants.buttonLabels[4]);
        await("screen " + index, () -> screen() instanceof Form);
    }

    void awaitMenu() throws InterruptedException
    {
        await("main menu", () -> screen() instanceof List);
    }

    /// Polls until the condition holds, failing after 60 s.
    static void await(String what, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /// Waits for the game state, reading it through the MIDlet's class loader.
    void awaitState(int state) throws InterruptedException
    {
        await("state " + state, () -> num("RaceCanvas", "state") == state && screen() instanceof Canvas);
    }

    /// From the stage title: skips it with a key and the start message by its timer, up to the race.
    void startRace() throws InterruptedException
    {
        awaitState(2);
        key(49);
        awaitState(4);
        set("RaceCanvas", "timer", 1);
        awaitState(7);
    }

    Class<?> type(String name)
    {
        try
        {
            return loader.loadClass("Elvetec.Car2003." + name);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /// Reads the field, or writes value to it when write is set.
    private static Object field(Class<?> c, String name, Object target, Object value, boolean write)
    {
        for (; c != null; c = c.getSuperclass())
            try
            {
                Field f = open(c.getDeclaredField(name));
                if (!write)
                    return f.get(target);
                f.set(target, value);
                return null;
            }
            catch (NoSuchFieldException e)
            {
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        throw new IllegalStateException("no field " + name);
    }

    private static <T extends AccessibleObject> T open(T member)
    {
        member.setAccessible(true);
        return member;
    }
}
