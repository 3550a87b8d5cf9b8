import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Runs real MIDP code on MicroEmulator's headless J2SE device: init() sets the device up, start(name) runs a MIDlet on it. */
final class Emulator
{
  private Emulator() {}

  /** Sets up the headless device once (its launcher MIDlet runs), so lcdui classes such as Image work. */
  static synchronized void init()
  {
    if (DeviceFactory.getDevice() == null)
      Headless.main(new String[0]);
  }

  /** Starts the MIDlet class of that name on a new headless device and returns the running instance. */
  static synchronized MIDlet start(String midletClass)
  {
    Headless.main(new String[] {"--appclassloader", "system", midletClass});
    return MIDletBridge.getCurrentMIDlet();
  }
}
