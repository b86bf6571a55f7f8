/*
 * Tests a 16-channel servo controller sketch by setting Processing's mouse and key fields, calling
 * its handlers, and stepping draw() with both timer deadlines forced due, all on an offscreen
 * Java2D surface. Serial output is read from a mocked port: sent() ticks until the sketch's
 * usbBuff queue is empty, then collects and clears every write(). Each assertion therefore sees
 * only what the steps since the previous sent() produced. Controller input is fed by stubbing
 * readString() and calling serialEvent() directly. The sketch's opening "SE." request stays queued
 * until the first sent().
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;

import processing.core.PConstants;
import processing.core.PSurface;
import processing.serial.Serial;
import processing.awt.PGraphicsJava2D;

// Drives the sketch as its window does: mouse and key fields, then the handlers, then draw()'s
// timer ticks. The port is a mocked Serial; no device backs it.
class Proc_16Ch_Controller_06Test implements PConstants {

  Proc_16Ch_Controller_06 s;
  Serial port;

  @BeforeEach
  void start() {
    // The anonymous subclass sets surface in its initializer, before setup() runs, so the sketch
    // has a mocked PSurface in place of a window.
    s = new Proc_16Ch_Controller_06() {{ surface = mock(PSurface.class); }};
    s.sketchPath();
    // setup() and draw() need a drawing target: an 824 by 732 Java2D renderer opened with
    // beginDraw(), whose width the sketch's img takes on.
    s.g = new PGraphicsJava2D();
    s.g.setParent(s);
    s.g.setSize(824, 732);
    s.g.beginDraw();
    withPorts(s::setup);
  }

  // Runs an action with two ports listed; the port it opens becomes `port`.
  void withPorts(Runnable action) {
    // Both mocks last only for this block: Serial.list() returns the two names, and every Serial
    // the sketch builds is a recording mock; if none is built, port keeps the earlier mock.
    try (MockedStatic<Serial> list = mockStatic(Serial.class);
         MockedConstruction<Serial> made = mockConstruction(Serial.class)) {
      list.when(Serial::list).thenReturn(new String[] {"/dev/ttyS0", "/dev/ttyUSB0"});
      action.run();
      if (!made.constructed().isEmpty()) port = made.constructed().get(0);
    }
  }

  /**
   * Centre y of channel ch's row: 612 pixels below y=46 are split into sixteen rows, with half of
   * 612 added before dividing; ch 0 gives 46 + 306/16 = 65, and ch 15 gives 46 + 9486/16 = 638.
   */
  static int row(int ch) { return 46 + (ch * 612 + 306) / 16; }

  void press(int x, int y, int button) {
    s.mouseX = x; s.mouseY = y; s.mouseButton = button;
    // mouseMoved() runs first so whatever the sketch derives from hovering is current before
    // mousePressed().
    s.mouseMoved();
    s.mousePressed();
  }

  void click(int x, int y, int button) { press(x, y, button); s.mouseReleased(); }

  void click(int x, int y) { click(x, y, LEFT); }

  void key(int code) { s.keyCode = code; s.keyPressed(); }

  // One 20 ms step of both draw() timers.
  void tick(int n) {
    // Zeroing both deadlines makes each draw() call run both timers once, whatever the real clock
    // says, so hold times in the tests are counted in calls.
    for (int i = 0; i < n; i++) { s.nextWiFims = 0; s.nextMillis = 0; s.draw(); }
  }

  // Lets the transmit tick empty the queue; returns what reached the port since the last call.
  String sent() {
    while (!s.usbBuff.isEmpty()) tick(1);
    ArgumentCaptor<String> out = ArgumentCaptor.forClass(String.class);
    // atLeast(0) passes with no writes, giving an empty string; clearInvocations then drops them
    // so the next call starts fresh.
    verify(port, atLeast(0)).write(out.capture());
    clearInvocations(port);
    return String.join("", out.getAllValues());
  }

  void receive(String text) {
    // Re-stubbing on each call makes serialEvent() see exactly this text as one arrival, so a line
    // can be split across calls.
    when(port.readString()).thenReturn(text);
    s.serialEvent(port);
  }

  /**
   * From setup the mode cycle runs 3, 0, 1, 2, so mode(0) takes two clicks; the final sent()
   * discards what those clicks queued.
   */
  void mode(int m) { while (s.AppMode != m) click(30, 700); sent(); }

  String clipboard() throws Exception {
    return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
  }

  // ---------------------------------------------------------------- each control, as the window drives it

  @Test
  void startRequestsAndShowsTheControllersReport() {
    assertEquals(824, s.img.width);
    assertEquals("/dev/ttyUSB0", s.msgCOM);
    assertEquals("SE.", sent());
    receive("Controller stand-in\n");
    assertEquals("Controller stand-in\n", s.msgRx);
    receive("#F:60\n");
    receive("#L:1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16\n");
    // Each report line carries 16 values, one per channel: #L lower limits, #R values, #U upper
    // limits.
    receive("#R:" + "700,".repeat(15) + "777\n");
    receive("#U:" + "900,".repeat(15) + "999\n");
    assertEquals(60, s.Freq);
    assertEquals(16, s.servoVLL[15]);
    assertEquals(777, s.servoVal[15]);
    assertEquals(900, s.servoVUL[0]);
    assertEquals("Ready", s.msgRx);
    tick(1);
  }

  @Test
  void portBoxClosesAndOpensTheNextPort() {
    Serial first = port;
    // A right click on the port box stops the open port and clears comFlag; a left click then
    // opens the other listed name as a new Serial.
    click(150, 680, RIGHT);
    verify(first).stop();
    assertEquals(0, s.comFlag);
    withPorts(() -> click(150, 680));
    assertEquals(1, s.comFlag);
    assertEquals("/dev/ttyS0", s.msgCOM);
    assertNotSame(first, port);
  }

  @Test
  void requestButtonSendsSE() {
    sent();
    click(750, 710);
    assertEquals("SE.", sent());
  }

  @Test
  void enableClickTogglesAndHoldCopiesToAll() {
    sent();
    // Pressing the enable box turns channel 3 on and sends its target and value at once; holding
    // for 50 ticks and then releasing enables every channel.
    press(30, row(3), LEFT);
    assertTrue(s.Ch_En[3]);
    assertEquals("ST3.SV1500.", sent());
    tick(50);
    s.mouseReleased();
    for (boolean on : s.Ch_En) assertTrue(on);
    assertTrue(sent().endsWith("ST14.SV1500.ST15.SV1500."));
    click(30, row(3));
    assertFalse(s.Ch_En[3]);
    assertEquals("SD.", sent());
  }

  @Test
  void valueArrowsHoldKeysAndDrag() {
    click(30, row(0));
    click(30, row(5));
    sent();
    // x=680 is a channel's up arrow and x=234 its down arrow; held 25 ticks, the down arrow steps
    // on press and once more by repeat: 1501 to 1500 to 1499.
    click(680, row(0));
    assertEquals("ST0.SV1501.", sent());
    press(234, row(0), LEFT);
    tick(25);
    s.mouseReleased();
    assertEquals("ST0.SV1500.ST0.SV1499.", sent());
    // Arrow keys step every enabled channel, here 0 and 5; with SHIFT held the step is 5, so 1500
    // and 1501 become 1495 and 1496.
    key(RIGHT);
    assertEquals("ST0.SV1500.ST5.SV1501.", sent());
    key(SHIFT);
    key(LEFT);
    s.keyReleased();
    assertEquals("ST0.SV1495.ST5.SV1496.", sent());
    // Dragging the knob at JoyXval[0] by 100 pixels takes channel 0 from 1495 to 1969.
    press(s.JoyXval[0], row(0), LEFT);
    s.mouseX += 100;
    s.mouseDragged();
    s.mouseReleased();
    assertEquals(1969, s.servoVal[0]);
    assertTrue(sent().endsWith("ST0.SV1969."));
  }

  @Test
  void limitArrowsAndBoxes() {
    sent();
    // x=215 raises and x=147 lowers the lower limit; a left click on the box at x=180 copies the
    // value into it, and a right click restores 500.
    click(215, row(2));
    assertEquals(501, s.servoVLL[2]);
    click(147, row(2));
    click(680, row(2));
    click(180, row(2));
    assertEquals(1501, s.servoVLL[2]);
    click(180, row(2), RIGHT);
    assertEquals("SL501.SL500.SL1501.SL500.", sent());
    // The upper limit mirrors this: x=770 is already at the maximum 2400 and sends nothing, x=700
    // gives 2399, a right click at 735 restores 2400, and a left click copies 1501.
    click(770, row(2));
    click(700, row(2));
    click(735, row(2), RIGHT);
    click(735, row(2));
    assertEquals(1501, s.servoVUL[2]);
    assertEquals("SU2399.SU2400.SU1501.", sent());
    key(SHIFT);
    // 380 SHIFT raises stop the lower limit one below the upper.
    for (int i = 0; i < 380; i++) click(215, row(2));
    click(735, row(2), RIGHT);
    assertArrayEquals(new int[] {2399, 2400, 2400}, new int[] {s.servoVLL[2], s.servoVUL[2], s.servoVal[2]});
    for (int i = 0; i < 380; i++) click(700, row(2));
    click(180, row(2), RIGHT);
    assertArrayEquals(new int[] {500, 501, 500}, new int[] {s.servoVLL[2], s.servoVUL[2], s.servoVal[2]});
  }

  @Test
  void modeButtonCyclesWithDefaults() {
    // Each row gives the mode reached by the next click, then channel 9's value, lower limit,
    // upper limit and knob x.
    int[][] defaults = {{3, 0, -1000, 1000, 457}, {0, 350, 100, 600, 457}, {1, 135, 0, 270, 457}, {2, 1500, 500, 2400, 467}};
    for (int[] d : defaults) {
      click(30, 700);
      assertEquals(d[0], s.AppMode);
      assertArrayEquals(new int[] {d[1], d[2], d[3], d[4]}, new int[] {s.servoVal[9], s.servoVLL[9], s.servoVUL[9], s.JoyXval[9]});
      tick(1);
    }
  }

  @Test
  void frequencyArrowsResetAndBounds() {
    mode(0);
    // At y=20, x=460 steps the frequency down and x=518 up, and a right click on x=490 restores
    // 60; mode 0 starts at 50.
    click(460, 20);
    click(518, 20);
    click(490, 20, RIGHT);
    assertEquals("SF49.SF50.SF60.", sent());
    press(518, 20, LEFT);
    // The holds are long enough for the ramp to stop at the bounds: 100 going up, 40 going down.
    tick(25 + 5 * 45);
    s.mouseReleased();
    assertEquals(100, s.Freq);
    assertTrue(sent().endsWith("SF99.SF100."));
    click(490, 20);
    assertEquals(50, s.Freq);
    press(460, 20, LEFT);
    tick(25 + 5 * 15);
    s.mouseReleased();
    assertEquals(40, s.Freq);
  }

  @Test
  void ditherNeedsAChannelAndSendsItsPhases() {
    mode(0);
    // Dither stays off while no channel is enabled; DitherVal goes 2, 1, 2, 3.
    click(590, 20);
    assertFalse(s.Dither);
    click(30, row(2));
    click(560, 20);
    click(616, 20);
    click(616, 20);
    assertEquals(3, s.DitherVal);
    click(590, 20);
    assertTrue(s.Dither);
    sent();
    // Every 25 ticks the channel sends its next phase, swinging 3 either side of 350.
    for (String v : new String[] {"353", "350", "347", "350", "353"}) {
      tick(25);
      assertEquals("ST2.SV" + v + ".", sent());
    }
    click(30, row(2));
    assertFalse(s.Dither);
    assertEquals("ST2.SV0.", sent());
  }

  @Test
  void outputEnableButton() {
    mode(0);
    click(30, row(2));
    click(590, 20);
    sent();
    // x=650 toggles servoOE; switching it back on also leaves channel 2 disabled and dither off.
    click(650, 20);
    assertEquals(0, s.servoOE);
    assertEquals("SO0.", sent());
    click(650, 20);
    assertEquals("SO1.", sent());
    assertFalse(s.Ch_En[2]);
    assertFalse(s.Dither);
  }

  @Test
  void resetButton() {
    mode(0);
    click(650, 20);
    click(30, row(4));
    click(680, row(4));
    sent();
    click(730, 20);
    assertEquals("!", sent());
    assertEquals(1, s.servoOE);
    assertFalse(s.Ch_En[4]);
    assertEquals(1, s.memLamp[4]);
  }

  @Test
  void memoryLampStoresAndRecalls() {
    mode(0);
    // The lamp at x=797 shows 2 after a change, 3 once a 50-tick hold stores the value, and 4 when
    // the channel differs from memory; a click then restores the value and both limits.
    click(30, row(1));
    click(680, row(1));
    assertEquals(2, s.memLamp[1]);
    press(797, row(1), LEFT);
    tick(50);
    s.mouseReleased();
    assertEquals(3, s.memLamp[1]);
    assertEquals(351, s.memVal[1]);
    click(680, row(1));
    click(215, row(1));
    assertEquals(4, s.memLamp[1]);
    sent();
    click(797, row(1));
    assertEquals(351, s.servoVal[1]);
    assertEquals(100, s.servoVLL[1]);
    assertEquals(3, s.memLamp[1]);
    assertEquals("ST1.SV351.ST1.SL100.ST1.SU600.", sent());
  }

  @Test
  void copyButtonPutsArraysOrDefinesOnTheClipboard() throws Exception {
    mode(0);
    // In mode 0, a left click puts arrays on the clipboard and a right click puts #define lines.
    click(730, 675);
    assertTrue(clipboard().contains("#define Freq 50 "));
    assertTrue(clipboard().contains("int SRV[] = {" + "350,".repeat(15) + "350};"));
    click(730, 675, RIGHT);
    assertTrue(clipboard().contains("#define SULF 600\t// servo 15 upper limit value"));
    assertEquals("List Copied", s.msgTx);
  }

  @Test
  void millisecondTimerInMode3() throws Exception {
    // In mode 3 the same button starts and stops a timer; the 30 ms sleep bounds msTimer from
    // below.
    mode(3);
    click(730, 675);
    assertTrue(s.msRun);
    tick(1);
    Thread.sleep(30);
    click(730, 675);
    assertFalse(s.msRun);
    assertTrue(s.msTimer >= 30);
    assertTrue(s.Help$.matches(s.msTimer + "ms = \\d+\\.\\d\\drpm\\. Click to restart timer\\."), s.Help$);
  }

  @Test
  void helpAndCrosshair() {
    s.mouseX = 730;
    s.mouseY = 20;
    s.mouseMoved();
    assertEquals("Click to send RESET to Arduino.", s.Help$);
    s.mouseX = 300;
    s.mouseY = row(9);
    s.mouseMoved();
    assertEquals("Click and drag slider to adjust channel 9 value.", s.Help$);
    click(10, 10);
    assertEquals(1, s.mON);
    tick(1);
    click(10, 10);
    assertEquals(0, s.mON);
  }

  @Test
  void queueLeaves64BytesATick() {
    // After 49 held ticks and a release, the copy-to-all has queued over 128 characters with
    // nothing written; each later tick writes the next 64.
    press(30, row(0), LEFT);
    sent();
    tick(49);
    s.mouseReleased();
    String queued = s.usbBuff;
    assertTrue(queued.length() > 128);
    verify(port, never()).write(anyString());
    tick(1);
    verify(port).write(queued.substring(0, 64));
    tick(1);
    verify(port).write(queued.substring(64, 128));
    assertEquals(queued.substring(128), s.usbBuff);
  }

  @Test
  void exitSendsXXAfterTheQueue() {
    press(30, row(0), LEFT);
    sent();
    tick(50);
    s.mouseReleased();
    s.exit();
    assertEquals("", s.usbBuff);
    assertTrue(sent().endsWith("ST15.SV1500.XX."));
  }

  // ---------------------------------------------------------------- rules behind the controls

  @Test
  void serialEventJoinsPartsAndResetsOnTheUpperLimits() {
    click(30, row(0));
    // The \r\n ending still parses, but data_loaded stays false until a #U line arrives.
    for (String part : new String[] {"#", "F", ":7", "5\r\n"}) receive(part);
    assertEquals(75, s.Freq);
    assertFalse(s.data_loaded);
    receive("#Q:1\n");
    assertEquals("ERROR - loading data", s.msgRx);
    receive("This line is longer than twenty\n");
    assertEquals("This line is longer ", s.msgRx);
    // Completing the load also fills memVUL and turns off channel 0, which was enabled.
    receive("#U:" + "600,".repeat(15) + "650\n");
    assertTrue(s.data_loaded);
    assertEquals(650, s.memVUL[15]);
    assertFalse(s.Ch_En[0]);
  }

  @Test
  void valueArrowsStopAtTheLimits() {
    mode(0);
    // Channel 6 is set to value 351 within limits 350 to 352; the SHIFT step of 5 stops at a
    // limit, and an arrow already at a limit sends nothing.
    click(30, row(6));
    click(680, row(6));
    click(680, row(6));
    click(735, row(6));
    click(234, row(6));
    click(234, row(6));
    click(180, row(6));
    click(680, row(6));
    sent();
    key(SHIFT);
    click(680, row(6));
    assertEquals("ST6.SV352.", sent());
    click(680, row(6));
    assertEquals("", sent());
    click(234, row(6));
    assertEquals("ST6.SV350.", sent());
    click(234, row(6));
    assertEquals("", sent());
  }

  @Test
  void limitArrowsWithShiftKeepLowerBelowUpper() {
    mode(0);
    // 51 SHIFT raises take the lower limit from 100 to 355, pushing the upper limit to 356; on
    // channel 5, 100 SHIFT drops take the upper limit from 599 to 99, pushing the lower limit to
    // 98.
    click(680, row(4));
    click(680, row(4));
    click(735, row(4));
    key(SHIFT);
    for (int i = 0; i < 51; i++) click(215, row(4));
    assertEquals(355, s.servoVLL[4]);
    assertEquals(356, s.servoVUL[4]);
    assertEquals(355, s.servoVal[4]);
    s.keyReleased();
    click(700, row(5));
    key(SHIFT);
    for (int i = 0; i < 100; i++) click(700, row(5));
    assertEquals(99, s.servoVUL[5]);
    assertEquals(98, s.servoVLL[5]);
  }

  @Test
  void eachModeSendsItsOwnValueMessage() {
    mode(0);
    // A disabled channel sends SV0 in mode 0 and nothing in mode 1; enabling a channel sends SO0
    // in mode 1 and nothing in mode 3.
    click(30, row(0));
    sent();
    click(680, row(0));
    assertEquals("ST0.SV351.", sent());
    click(680, row(1));
    assertEquals("ST1.SV0.", sent());
    mode(1);
    click(680, row(0));
    assertEquals("ST0.SA136.", sent());
    click(680, row(1));
    assertEquals("", sent());
    click(30, row(2));
    assertEquals("SO0.", sent());
    mode(2);
    click(680, row(0));
    assertEquals("ST0.SV1501.", sent());
    mode(3);
    click(30, row(1));
    click(680, row(1));
    assertEquals("LT1.LV0.LT1.LV1.", sent());
    click(30, row(0));
    assertTrue(s.Ch_En[0]);
    assertEquals("", sent());
  }
}
