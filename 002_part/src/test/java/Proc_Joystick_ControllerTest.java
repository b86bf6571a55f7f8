/*
 * Tests a two-channel joystick sketch the same way: mouse and key fields are set before its
 * handlers are called, draw() is stepped with both timer deadlines zeroed, and output is read from
 * a mocked Serial built while Serial.list() is stubbed. sent() ticks until usbBuff is empty, then
 * gathers and clears every write(). receive() stubs readString() and calls serialEvent(). Values
 * range from 0 to 255 and go out as JX and JY messages.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;

import processing.awt.PGraphicsJava2D;
import processing.core.PConstants;
import processing.core.PSurface;
import processing.serial.Serial;

// Drives the sketch as its window does: mouse and key fields, then the handlers, then draw()'s
// timer ticks. The port is a mocked Serial; no device backs it.
class Proc_Joystick_ControllerTest implements PConstants {

  /**
   * Centres of the rows for channel 0 and channel 1.
   */
  static final int X = 65, Y = 100;  // rows of channels X and Y

  Proc_Joystick_Controller s;
  Serial port;

  @BeforeEach
  void start() {
    // A mocked PSurface replaces the window, and the 720 by 200 Java2D renderer gives setup() its
    // drawing target and width.
    s = new Proc_Joystick_Controller() {{ surface = mock(PSurface.class); }};
    s.sketchPath();
    s.g = new PGraphicsJava2D();
    s.g.setParent(s);
    s.g.setSize(720, 200);
    s.g.beginDraw();
    withPorts(s::setup);
  }

  // Runs an action with two ports listed; the port it opens becomes `port`.
  void withPorts(Runnable action) {
    try (MockedStatic<Serial> list = mockStatic(Serial.class);
         MockedConstruction<Serial> made = mockConstruction(Serial.class)) {
      list.when(Serial::list).thenReturn(new String[] {"/dev/ttyS0", "/dev/ttyUSB0"});
      action.run();
      if (!made.constructed().isEmpty()) port = made.constructed().get(0);
    }
  }

  void press(int x, int y, int button) {
    s.mouseX = x; s.mouseY = y; s.mouseButton = button;
    s.mouseMoved();
    s.mousePressed();
  }

  void click(int x, int y, int button) { press(x, y, button); s.mouseReleased(); }

  void click(int x, int y) { click(x, y, LEFT); }

  void tick(int n) {
    // Zeroed deadlines make every draw() call run both timers, so waits are counted in calls.
    for (int i = 0; i < n; i++) { s.nextWiFims = 0; s.nextMillis = 0; s.draw(); }
  }

  String sent() {
    while (!s.usbBuff.isEmpty()) tick(1);
    ArgumentCaptor<String> out = ArgumentCaptor.forClass(String.class);
    // atLeast(0) accepts no writes, and clearing makes each sent() report only newer output.
    verify(port, atLeast(0)).write(out.capture());
    clearInvocations(port);
    return String.join("", out.getAllValues());
  }

  void receive(String text) {
    when(port.readString()).thenReturn(text);
    s.serialEvent(port);
  }

  // ---------------------------------------------------------------- each control, as the window drives it

  @Test
  void startOpensThePortWithDefaults() {
    assertEquals(720, s.img.width);
    assertEquals("/dev/ttyUSB0", s.msgCOM);
    assertArrayEquals(new int[] {0, 0, 255, 255}, new int[] {s.servoVal[1], s.servoVLL[1], s.servoVUL[0], s.servoVUL[1]});
    assertEquals(237, s.JoyXval[0]);
    tick(1);
    assertEquals("", sent());
  }

  @Test
  void portBoxClosesAndOpensTheNextPort() {
    Serial first = port;
    click(30, X);
    // A right click at (130, 140) stops the port, clears comFlag and disables the enabled channel;
    // a left click opens the first listed name.
    click(130, 140, RIGHT);
    verify(first).stop();
    assertEquals(0, s.comFlag);
    assertFalse(s.Ch_En[0]);
    withPorts(() -> click(130, 140));
    assertEquals("/dev/ttyS0", s.msgCOM);
    assertNotSame(first, port);
  }

  @Test
  void channelClickTogglesTxEnable() {
    // Each toggle resends the value of every channel still enabled.
    click(30, X);
    assertEquals("JX0.", sent());
    click(30, Y);
    assertEquals("JX0.JY0.", sent());
    click(30, X);
    assertEquals("JY0.", sent());
  }

  @Test
  void valueArrowsHoldShiftAndDrag() {
    click(30, X);
    click(620, X);
    // SHIFT makes the step 10, so 0 becomes 1 and then 11; holding the down arrow at x=214 for 30
    // ticks brings it to 8.
    s.keyCode = SHIFT;
    s.keyPressed();
    click(620, X);
    s.keyReleased();
    assertEquals("JX11.", sent());
    press(214, X, LEFT);
    tick(30);
    s.mouseReleased();
    assertEquals(8, s.servoVal[0]);
    press(s.JoyXval[0], X, LEFT);
    // The knob runs from x=237 at 0 to x=595 at 255; 416 is their midpoint and maps to 127.
    s.mouseX = 416;
    s.mouseDragged();
    s.mouseReleased();
    assertEquals(127, s.servoVal[0]);
    assertTrue(sent().endsWith("JX127."));
  }

  @Test
  void limitArrowsAndBoxes() {
    click(30, X);
    for (int i = 0; i < 5; i++) click(620, X);
    // x=166 copies the value into the lower limit, x=134 lowers it and a right click restores 0;
    // x=670 copies into the upper limit, x=700 raises it, a middle click restores 255 and x=639
    // lowers it. Only value changes are sent.
    click(166, X);
    assertEquals(5, s.servoVLL[0]);
    click(134, X);
    assertEquals(4, s.servoVLL[0]);
    click(166, X, RIGHT);
    assertEquals(0, s.servoVLL[0]);
    click(670, X);
    assertEquals(5, s.servoVUL[0]);
    click(700, X);
    assertEquals(6, s.servoVUL[0]);
    click(670, X, CENTER);
    assertEquals(255, s.servoVUL[0]);
    click(639, X);
    assertEquals(254, s.servoVUL[0]);
    assertEquals("JX5.", sent());
    for (int i = 0; i < 300; i++) click(196, X);
    click(670, X, RIGHT);
    assertArrayEquals(new int[] {254, 255, 255}, new int[] {s.servoVLL[0], s.servoVal[0], s.servoVUL[0]});
  }

  @Test
  void autoTxResendsAboutEverySecondUntilSwitchedOff() {
    click(30, X);
    assertEquals("JX0.", sent());
    // An unchanged enabled channel is resent after 55 to 57 ticks; the button at (638, 140) clears
    // AutoTx.
    tick(54);
    assertEquals("", sent());
    tick(3);
    assertEquals("JX0.", sent());
    assertTrue(s.TxLamp > 0);
    click(638, 140);
    assertFalse(s.AutoTx);
    tick(120);
    assertEquals("", sent());
  }

  @Test
  void resetRestoresDefaultsAndChannelsOff() {
    click(30, X);
    click(30, Y);
    click(620, Y);
    click(700, X);
    click(668, 25);
    assertFalse(s.Ch_En[0] || s.Ch_En[1]);
    assertArrayEquals(new int[] {0, 255}, new int[] {s.servoVal[1], s.servoVUL[0]});
  }

  @Test
  void receivedBoxShowsTextLinesOnly() {
    receive("Hello\n");
    assertEquals("Hello\n", s.msgRx);
    // Lines tagged with # or starting XR or XU leave the box unchanged; plain text is cut to 20
    // characters.
    for (String hidden : new String[] {"#F:50\n", "XR1\n", "XU2\n"}) {
      receive(hidden);
      assertEquals("Hello\n", s.msgRx);
    }
    receive("A line that is longer than twenty\n");
    assertEquals("A line that is longe", s.msgRx);
  }

  @Test
  void helpAndCrosshair() {
    s.mouseX = 620;
    for (s.mouseY = X; s.mouseY <= Y; s.mouseY++) s.mouseMoved();
    assertEquals("Click to increase channel 1 value.", s.Help$);
    click(5, 5);
    assertEquals(1, s.mON);
    tick(1);
    click(5, 5);
    assertEquals(0, s.mON);
  }

  @Test
  void exitSendsXX() {
    click(30, X);
    // exit() leaves usbBuff empty, and XX. is the only write.
    s.exit();
    assertEquals("", s.usbBuff);
    assertEquals("XX.", sent());
  }

  // ---------------------------------------------------------------- rules behind the controls

  @Test
  void limitArrowsWithShiftKeepTheRangeAboveZero() {
    click(30, X);
    for (int i = 0; i < 5; i++) click(620, X);
    click(670, X);
    s.keyCode = SHIFT;
    s.keyPressed();
    // With SHIFT, lowering upper limit 5 by 10 stops at 1 and pulls the value to 1; raising lower
    // limit 0 to 10 pushes the upper limit to 11, which then caps the value.
    click(639, X);
    assertArrayEquals(new int[] {0, 1, 1}, new int[] {s.servoVLL[0], s.servoVal[0], s.servoVUL[0]});
    click(196, X);
    assertArrayEquals(new int[] {10, 10, 11}, new int[] {s.servoVLL[0], s.servoVal[0], s.servoVUL[0]});
    click(620, X);
    assertEquals(11, s.servoVal[0]);
  }

  @Test
  void sliderMapsAndClampsToTheLimits() {
    click(30, Y);
    press(300, Y, LEFT);
    // Dragging far past either end clamps the knob at 595 and the value to the range 0 to 255.
    s.mouseX = 2000;
    s.mouseDragged();
    assertEquals(595, s.JoyXval[1]);
    assertEquals(255, s.servoVal[1]);
    s.mouseX = -2000;
    s.mouseDragged();
    assertEquals(0, s.servoVal[1]);
  }
}
