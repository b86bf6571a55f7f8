import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

// Processing sketch:  16_Ch_Controller

public class Proc_16Ch_Controller_06 extends PApplet {

String Released$ = "09/07/2021";


// Declare constants and variables.
PImage img;  // PImage is a class received from Processing

Serial usbPort;

String msgTx = "";
String msgRx = "";
String msgCh = "0";
String msgCOM = "None";

int nextWiFims = 0;
int AppMode = 2;  // 0=PCA9685 PWM, 1=Servo Angle, 2=Servo PWM, 3=LX-16A Servo
boolean DFU = false;

int drawFlag = 1;  // draw flag

int BR = 255, BG = 255, BB = 255;  // background and text colours
int TR = 0, TG = 0, TB = 0;  // background and text colours

int LnW = 1;  // define solid line width
int interval = 20;  // 20 ms interval
int index = 0;
String data = "";
String Rx$ = "";

String Help$ = "";
String HelpLast$ = "";

// Transmit buffer, sent in portions from the millisecond timer
String usbBuff = "";
int usbLen = 0;
String usbMsg = "";

// Transmit Flow Constants
int WiFiInt = 20;  // time interval between transmissions
int WiFiPW = 64;   // data limit per transmission (bytes)

// Declare PWM register and servo limit array constants.
int speedTQ = 0;
int Freq = 50, servoLL = 50, servoUL = 600;
int servoLast = 0;
int servoVal[] = new int [16];
int servoVLL[] = new int [16];
int servoVUL[] = new int [16];
int memVal[] = new int [16];
int memVLL[] = new int [16];
int memVUL[] = new int [16];
int memLamp[] = new int [16];
int memState;

int servoOE = 1;  // PWM Enable flag
boolean Loaded = false;  // servo arrays loaded
boolean data_loaded = false;

boolean Ch_En[] = new boolean [16];  // flag array
int Ch_Cnt = 0;  // channel enabled count

// Slider position array constants.
int JoyXval[] = new int [16];
int JoyY = 71;
int JoyX0 = 259;
int JoyX1 = 656;
int servoTgt = 0;

int sliderDwn = 0;
String CR = "\r\n";  // carriage return and line feed
int LF = 10;  // line feed (move down one line)
int LastVal;

String CopyData = "";

// Define dither parameters
int DitherCnt = 25;  // half second update period
int DitherPhase = 0;
int DitherOffset = 0;
int DitherVal = 1;
boolean Dither = false;


// Define key and timer variables
boolean keySHIFT = false;
int keyDwn = 0;  // delay post-keypress mouse events

boolean msRun = false;
int mDwn, msTimer = 0, comPnt = 0, comFlag = 0, comListLength = 0;
int nextMillis = 0;
int mX, mXD, mY, mXL, mYL, mB, mON = 0;

// Declare system parameters.
String comName = "";

// ---------------------------------------------------------
// Processing built-in functions.
// ---------------------------------------------------------

// Open Setup window at power-up
public void setup() {

  mON = 0;  // no mouse queries

  setMode();  // set AppMode settings
  
  ClearChEn();  // clear ch enable array
  
  img = loadImage("16-Channel Controller.png");  // load PCB image

  textSize(13);  // set text size

  getCOMPort();  // get COM port and set msgCOM

  println("Ready!");

  // Requests the current frequency and arrays from the controller. The replies are parsed in
  // serialEvent.
  sendExpRq();  // request expansion channel values

  // From here on, slider updates need an open port.
  Loaded = true;

}  // End of Setup Window.


// ---------------------------------------------------------
// Open Draw window if Setup window running correctly.

public void draw() {

  // A running timer needs a redraw every frame so its count stays current.
  if (msRun) {  // update ms time while running
  
    drawFlag = 1;  // continuously update ms Timer
    
    }
 
  if (drawFlag > 0) {
    
    background(img);  // PCB image background

    if (AppMode > 0) {  // modes 1 to 3

      drawBlankouts();  // show / hide values

    } 
    else {  // mode 0 (default)

      drawFreqMsg();  // display PWM frequency
      drawDither();  // display dither value
      drawOElamp();  // display OE lamp
      drawMemlamps();  // display memory lamps (yellow = changed)

    }

    drawServoVal();  // display servo values
    drawLLMsg();  // display servo lower limits
    drawULMsg();  // display servo upper limits
    drawJoyX();  // display servo sliders

    drawCOMMsg();  // show COM port [COM#]
    drawRxMsg();
    drawTxMsg();

    drawHelp();

    drawFlag = 0;  // reset

  }  // end of drawFlag test

  if (mON > 0) {

    drawMouseXY();  // display mouse coordinates

  }  // end of mON test


  // Define transmit barrier section
  if (millis () >= nextWiFims) {  // start message every interval (ms)

    // Advancing from the previous deadline rather than from now keeps a steady 20 ms cadence, so
    // each tick sends at most 64 bytes: 3200 bytes per second.
    nextWiFims = nextWiFims + WiFiInt;

    // If timer expired during long routine, start at interval later.
    if (nextWiFims < millis())
    {
      nextWiFims = millis() + WiFiInt;
    }

    if (comFlag > 0) {

      usbPortOp();  // transmit part of the buffer

    }
    else
    {
      // Nothing can be sent without a port, so queued bytes are dropped rather than sent in a
      // burst after reconnecting.
      usbBuff = "";  // clear transmit buffer
    }


  } // end of transmit barrier section


  // Define timer barrier section
  if (millis () >= nextMillis) {  // start message every interval (ms)

    nextMillis = nextMillis + interval;

    // If timer expired during long routine, start at next interval later.
    if (nextMillis < millis())
    {
      nextMillis = millis() + interval;
    }

    // While a button is held, mDwn counts down. When it reaches zero, mouseDown repeats every 5
    // ticks (100 ms).
    if (mDwn > 0) {

      mDwn = mDwn - 1;

      if (mDwn < 1) {
        mDwn = 5;
        // mouseDown re-runs the arrow and limit actions at the last pressed position, so holding
        // an arrow keeps stepping.
        mouseDown();  // reset hold time speed
      }
    }  // mouse held barrier
    
    else if ((Dither) && (sliderDwn == 0)) {
      
      DitherCnt--;
    
      if (DitherCnt < 1) {
        DitherCnt = 25;
        
        // Phases cycle +DitherVal, 0, -DitherVal, 0, one step per 500 ms. Phase 3 sets -1 so the
        // increment below wraps it to 0.
        switch (DitherPhase)
        {
          case 0:
          DitherOffset = DitherVal;
          break;
          
          case 1:
          DitherOffset = 0;
          break;
          
          case 2:
          DitherOffset = -DitherVal;
          break;
          
          case 3:
          DitherOffset = 0;
          DitherPhase = -1;
          break;
        }
        
        DitherPhase++;
        
        drawFlag = 1;
        
        // Sends the offset value for the selected channel only.
        appendOffset();
       
      }
      
      
    }  // dither test
    else {
      
      DitherCnt = 25;
      DitherPhase = 0;

    }
    
  } // end of timer barrier section



}

// ---------------------------------------------------------
// Key Pressed Events

public void keyPressed() {

  keyDwn = 1;

  // The Left and Right arrow keys step every enabled channel, and Shift makes the step 5.
  if (keyCode == SHIFT) {

    keySHIFT = true;

  }


  if (keyCode == LEFT) {

    decActiveSliders();

  }

  if (keyCode == RIGHT) {

    incActiveSliders();

  }

}  // end of keyPressed()


// ---------------------------------------------------------
// Key Released Events

public void keyReleased() {

  keyDwn = 0;  // release flag

  if (keySHIFT == true) {

    keySHIFT = false;

  }

}  // end of keyReleased()


// ---------------------------------------------------------
// Mouse Events

public void mouseDragged() {

  mX = mouseX;
  mY = mouseY;

  // Check slider position
  if (mX < 780) {

    // Dragging away from the lamp column cancels the hold repeat. Over the lamp column (x >= 780)
    // a hold can still complete a store.
    mDwn = 0;

  }

  if (sliderDwn > 0) {

    readXSlider(servoTgt);  // hold servoTgt

  }

}  // end of mouseDragged()


public void mouseDown() {

  // A held slider grip must not trigger arrow repeats at the grip position.
  if (sliderDwn == 1) {

    return;

  }  // escape if slider grip selected

  // Check Freq and Dither event(s)
  if ((mY >= 12) && (mY <= 37)) {

    if ((mX > 454) && (mX < 469)) {

      decFreq();

    }  // end of decrement freq arrow

    // Define increment frequency button
    if ((mX > 511) && (mX < 525)) {

      incFreq();

    }

    // Define decrement dither offset button
    if ((mX > 552) && (mX < 567)) {

      decDither();

    }

    // Define increment dither offset button
    if ((mX > 610) && (mX < 623)) {

      incDither();

    }

  }


  // Check LL/UL arrow events
  if ((mY >= 51) && (mY <= 652)) {

    // Define channel enable column
    if ((mX < 61)) {

      SetChEn();

      // Copying the enable state to all channels happens once per hold.
      mDwn = 0;

    }  // end of check chEn selection

    if ((mX >= 226) && (mX < 243)) {

      decXSlider();

    }  // end of check xSlider value

    if ((mX > 672) && (mX <= 687)) {

      incXSlider();

    }  // end of check xSlider value

    if ((mX > 139) && (mX < 155)) {

      setLLValDwn();

    }  // end of check lower limit

    if ((mX > 207) && (mX < 223)) {

      setLLValUp();

    }  // end of check lower limit

    if ((mX > 693) && (mX < 709)) {

      setULValDwn();

    }  // end of check upper limit

    if ((mX > 761) && (mX < 777)) {

      setULValUp();

    }  // end of check upper limit

    if ((mX > 784) && (mX < 810)) {

      MemHeld();

    }  // end of check mem lamp (hold)

  }

} // end of mouseDown


public void mouseMoved() {

  mX = mouseX;
  mY = mouseY;

  Help_Message();

  if (mON > 0) {

    drawFlag = 1;

  }

}


public void mousePressed() {

  mX = mouseX;
  mY = mouseY;
  mB = mouseButton;

  // 25 timer ticks of 20 ms give a 500 ms hold before mouseDown starts repeating.
  mDwn = 25;

  cursor(HAND);

  // Show mouse coordinates box
  if ((mX < 50) && (mY < 50)) {

    if (mON < 1) {

      mON = 1;  // display mouse coordinates

    }
    else
    {

      mON = 0;

      drawFlag = 1;  // remove mouse coordinates

    }

  }  // end of mouse query test


  // Check Freq and Dither event(s)
  if ((mY >= 12) && (mY <= 37)) {

    if ((mX > 454) && (mX < 469)) {

      decFreq();

    }  // end of decrement freq arrow


    // Define reset PWM frequency button
    if ((mX > 469) && (mX < 511)) {

      RstFreq();

    }  // end of reset freq button


    // Define increment PWM frequency button
    if ((mX > 511) && (mX < 525)) {

      incFreq();

    }  // end of increment freq arrow

    // Define decrement dither offset button
    if ((mX > 552) && (mX < 567)) {

      decDither();

    }

    // Define toggle dither on/off
    if ((mX > 567) && (mX < 610)) {

      toggleDither();

    }

    // Define increment dither offset button
    if ((mX > 610) && (mX < 623)) {

      incDither();

    }

  }  // end of Dither event

  // Define PWM OE and RESET buttons
  if ((mY >= 8) && (mY <= 42)) {

    // Define PWM enable/disable button
    if ((mX > 631) && (mX < 677)) {

      toggleOE();

    }

    // Define RESET button
    if ((mX > 701) && (mX < 772)) {

      sendRESET();  // send RESET message

    }

  }  // end of PWM OE & RESET buttons

  // Check LL/UL arrow events
  if ((mY >= 46) && (mY <= 658)) {

    // Rows are 612/16 = 38.25 px tall from y=46. Example: y=100 gives (54*16)/612 = 1. The bottom
    // edge y=658 gives 16, hence the clamp.
    servoTgt = ((mY - 46) * 16) / 612;  // set servoTgt value

    if (servoTgt > 15) {  // out of row range

      servoTgt = 15;  // select bottom row

    }

    // Define channel enable column
    if ((mX < 61)) {

      toggleChEn();

      // A 1 s hold on the enable column makes mouseDown copy this channel's state to all channels.
      mDwn = 50;

    }  // end of check chEn selection

    if ((mX > 139) && (mX < 155)) {

      setLLValDwn();

    }  // end of check lower limit

    if ((mX > 207) && (mX < 223)) {

      setLLValUp();

    }  // end of check lower limit

    if ((mX >= 226) && (mX < 243)) {

      decXSlider();

    }  // end of check xSlider value

    if ((mX > 672) && (mX <= 687)) {

      incXSlider();

    }  // end of check xSlider value

    if ((mX >= 243) && (mX <= 672)) {

      sliderDwn = 1;  // flag grip pressed

      // Keeps the offset between the click point and the grip centre, so dragging moves the grip
      // without jumping it under the cursor.
      mXD = mX - JoyXval[servoTgt];  // update drag distance

      readXSlider(servoTgt);

    }


    if ((mX > 693) && (mX < 709)) {

      setULValDwn();

    }  // end of check upper limit

    if ((mX > 761) && (mX < 777)) {

      setULValUp();

    }  // end of check upper limit

    if ((mX > 154) && (mX < 208)) {

      setLL();

    }   // end of check lower limit rbox

    if ((mX > 708) && (mX < 762)) {

      setUL();

    }   // end of check upper limit rbox

    if ((mX > 784) && (mX < 810)) {

      MemPressed();

      // A 1 s hold on the lamp makes mouseDown store the channel (MemHeld). A shorter press ends
      // in a recall on release.
      mDwn = 50;

    }  // end of check mem lamp

  }  // end of check slider arrows


  // Define COM Port selection buttons
  if (((mX > 104) && (mX < 187)) && ((mY > 666) && (mY < 691))) {

    if (mouseButton == LEFT) {
      getCOMPort();  // left-click selects next port

    } 
    else if (mouseButton == RIGHT) {

      closeCOMPort();  // right-click closes COM port

    }

  }

  // Define copy button
  if ((AppMode == 0) && ((mX > 701) && (mX < 772)) && ((mY >= 662) && (mY <= 689))) {

    // Define copy contents to clipboard
    copyToClipboard();

  }  // end of copy contents to clipboard


  // Define change mode button
  if ((mX >= 13) && (mX <= 50) && (mY >= 682) && (mY <= 722)) {

    toggleMode();

  } // end of change mode


  // Define timer 
  if ((AppMode == 3) && ((mX >= 696) && (mX <= 779)) && ((mY >= 665) && (mY <= 691))) {

    toggleMsTimer();

  } // end of timer click


  // Define request echo from Controller, means connection is good
  if ((mX >= 710) && (mX <= 806) && (mY >= 696) && (mY <= 722)) {

    sendExpRq();

  }  // end of sendExpRq()


}  // end of mousePressed()


public void mouseReleased() {

  mX = mouseX;
  mY = mouseY;

  cursor(ARROW);  // reset cursor

  // A release still counting down means the lamp was not held long enough to store, so it recalls.
  // MemHeld sets mDwn to 0, which prevents a recall after a store.
  if ((mDwn > 0) && (mX > 784) && (mX < 810)) {

    MemRecall();

  }  // end of check mem lamp

  mDwn = 0;  // reset hold timer

  sliderDwn = 0;  // reset slider grip

  // The timer toggle defers its redraw and help update until the button is released.
  if (DFU == true) {

    drawFlag = 1;

    Help_Message();

    DFU = false;

  }


}  // end of mouseReleased()


// ---------------------------------------------------------
// Serial Event

public void serialEvent (Serial usbPort) {

  int RxLF, zI, zS;

  // Incoming data pushes the next transmit slice at least 10 ms out, so a reply is not interleaved
  // with outgoing chunks.
  nextWiFims = millis() + 10;  // pause Tx

  Rx$ = usbPort.readString();

  print(Rx$);

  // Reads may end partway through a line, so text builds up in data until a line feed arrives.
  data = data + Rx$;

  // Look for end of line
  RxLF = data.indexOf(LF);  // look for LF character

  // Process # data structure
  if (RxLF >= 0) {

    // Only lines starting with '#' carry data. Anything else is shown as a status message.
    if (data.indexOf("#") == 0) {

      data = trim(data);  // remove any CR or spaces

      // Process Freq <int>
      if (data.indexOf("F") == 1) {

        // The header is the first three characters: '#', the type letter and one more, so "#F"
        // plus one character is removed before parsing.
        data = data.substring(3);  // remove 3-char header

        Freq = PApplet.parseInt(data);  // convert to int

        data = "";

        println("pwmFreq value loaded");

        msgRx = "";

        // Hides the mode 0 sliders until the upper limit list arrives, since the arrays may now be
        // out of step.
        data_loaded = false;  // reload data

      }

      // Process LL[] <int> (CSV list)
      else if (data.indexOf("L") == 1) {

        data = data.substring(3);  // remove 3-char header

        // Populate lower limit array from CSV list
        for (zS = 0; zS < 15; zS++) {

          zI = data.indexOf(",");

          servoVLL[zS] = PApplet.parseInt(data.substring(0, zI));

          // The mem copies follow the received values, so a later recall restores what the
          // controller reported.
          memVLL[zS] = servoVLL[zS];

          data = data.substring(zI + 1);

        }

        servoVLL[15] = PApplet.parseInt(data);  // convert last value

        memVLL[15] = servoVLL[15];

        data = "";

        println("LL[] array data loaded");

        msgRx = "";

      }

      // Process RV[] <int> (CSV list)
      else if (data.indexOf("R") == 1) {

        data = data.substring(3);  // remove 3-char header

        // Populate servo value array from CSV list
        for (zS = 0; zS < 15; zS++) {

          zI = data.indexOf(",");

          servoVal[zS] = PApplet.parseInt(data.substring(0, zI));
          memVal[zS] = servoVal[zS];

          data = data.substring(zI + 1);

        }

        servoVal[15] = PApplet.parseInt(data);  // convert last value
        memVal[15] = servoVal[15];

        data = "";

        println("RV[] array data loaded");

        msgRx = "";

      }

      // Process UL[] <int> (CSV list)
      else if (data.indexOf("U") == 1) {

        data = data.substring(3);  // remove 3-char header

        // Populate upper limit array from CSV list
        for (zS = 0; zS < 15; zS++) {

          zI = data.indexOf(",");

          servoVUL[zS] = PApplet.parseInt(data.substring(0, zI));
          memVUL[zS] = servoVUL[zS];

          data = data.substring(zI + 1);

        }

        servoVUL[15] = PApplet.parseInt(data);  // convert last value
        memVUL[15] = servoVUL[15];

        data = "";

        println("UL[] array data loaded");

        // The upper limit list is treated as the last of the set. Only here do sliders reappear
        // and channel, OE and lamp state reset.
        data_loaded = true;

        ClearChEn();  // reset channels

        servoOE = 1;  // reset PWM OE lamp (Hi)

        setXSlider();

        ClearMemLamps();  // reset memory lamps

        msgRx = "Ready";

      }

      else {

        msgRx = "ERROR - loading data";

      }

    }

    else {

      // Non-data lines show at most 20 characters.
      msgRx = data;

      if (data.length() > 20) {

        // show MAX 20 chars on screen

        msgRx = data.substring(0, 20);

      }

    }

    // The whole buffer is cleared once a line feed is seen, including any text after the first
    // line feed in the same read.
    data = "";

    drawFlag = 1;

  }

}  // end of SerialEvent()


// ---------------------------------------------------------
// Non-processing functions.
// ---------------------------------------------------------

public void appendOffset() {

  int zSV = 0;
  
  if (comFlag < 1) {
  
  return;

  }

  setSliderX();
  
  // The offset value is clamped to the channel limits. Example: value 600, offset +5, upper limit
  // 602 gives 602.
  zSV = servoVal[servoTgt] + DitherOffset;
  
  zSV = max(zSV, servoVLL[servoTgt]);
  
  zSV = min(zSV, servoVUL[servoTgt]);

  // Only an enabled channel is driven; a disabled one keeps the zero it was sent.
  if (Ch_En[servoTgt]) {

    msgTx = "ST" + str(servoTgt) + ".SV" + str(zSV) + ".";
    usbPortWrite(msgTx);

  }

    drawFlag = 1;
}


public void centreJoyX() {

  servoVal[servoTgt] = servoVLL[servoTgt] + ((servoVUL[servoTgt] - servoVLL[servoTgt]) / 2);

  setSliderX();

  drawFlag = 1;  // updates slider number and xPos

}


public void centreServo() {

  centreJoyX();

  servoLast = servoVal[servoTgt];

  // Send "servoVal[servoTgt]" to servo
  msgTx = "SV" + str(servoVal[servoTgt]) + ".";
  usbPortWrite(msgTx);

}  // end of centreServo()


public void ClearChEn() {

  int zC;

  for (zC = 0; zC < 16; zC++) {

    Ch_En[zC] = false;

  }

  Ch_Cnt = 0;

}  // end of ClearChEn()


public void ClearMemLamps() {

  int zC;

  for (zC = 0; zC < 16; zC++) {

    memLamp[zC] = 1;

  }

}


public void closeCOMPort() {

  if (comFlag > 0) {  // disconnect COM port

    // Pending input is cleared before the port is stopped.
    usbPort.clear();

    usbPort.stop();

    comFlag = 0;  // flag no connection

    msgCOM = "----";

    drawFlag = 1;  // updates connection state

    msgTx = "COM Port Closed";
    println(msgTx);

    // Reset all hardware
    servoOE = 1;  // reset PWM OE lamp (Hi)

    ClearChEn();  // reset channels

    Dither = false;

  }

}


public void copyToClipboard() {

  if (comFlag < 1) {

    return;

  }  // escape if not connected

  // Disabled for mode 1 to 3
  if (AppMode > 0) {

    return;  // escape unless mode 0

  }

  String zH = "";
  String zN = "";
  int zS;

  // Left-click copies C arrays. Any other button copies a #define list. Both use the stored mem
  // values, not the live ones.
  if (mB == LEFT) {
    // Left-click: copy values as arrays

    CopyData = "// Define PWM freq and servo calibration arrays";
    CopyData = CopyData + CR;
    CopyData = CopyData + "#define Freq " + str(Freq) + "  // MG996R servos run at ~50 Hz updates";
    CopyData = CopyData + CR;
    CopyData = CopyData + "// Servo:   { 0   1   2   3   4   5   6   7   8   9   A   B   C   D   E   F }";  // title line
    CopyData = CopyData + CR;
    CopyData = CopyData + "int SLL[] = {";

    for (zS = 0; zS < 16; zS++) {

      CopyData = CopyData + str(memVLL[zS]);

      if (zS < 15) {

        CopyData = CopyData + ",";
      }
    }

    CopyData = CopyData + "};  // servo lower limit values";

    CopyData = CopyData + CR;

    CopyData = CopyData + "int SRV[] = {";

    for (zS = 0; zS < 16; zS++) {

      CopyData = CopyData + str(memVal[zS]);
      if (zS < 15) {
        CopyData = CopyData + ",";
      }

    }

    CopyData = CopyData + "};  // reference values used to set a servo";

    CopyData = CopyData + CR;

    CopyData = CopyData + "int SUL[] = {";
    for (zS = 0; zS < 16; zS++) {

      CopyData = CopyData + str(memVUL[zS]);
      if (zS < 15) {
        CopyData = CopyData + ",";
      }

    }

    CopyData = CopyData + "};  // servo upper limit values";

    CopyData = CopyData + CR;

    msgTx = "Arrays Copied";

    drawTxMsg();  // display monitor message

  } else {
    // Other click: copy values as a list of #defines

    CopyData = CR + "// Define servo Cal. constants using Hex references";
    CopyData = CopyData + CR;

    CopyData = CopyData + "#define Freq " + str(Freq) + "  // MG996R servos run at ~50 Hz updates";
    CopyData = CopyData + CR;

    for (zS = 0; zS < 16; zS++) {
      zH = str(zS);

      if (zS == 10) {
        zH = "A";
      }  // replace 10,11,...,15 with A,B,..,F
      if (zS == 11) {
        zH = "B";
      }
      if (zS == 12) {
        zH = "C";
      }
      if (zS == 13) {
        zH = "D";
      }
      if (zS == 14) {
        zH = "E";
      }
      if (zS == 15) {
        zH = "F";
      }

      zN = str(zS);  // two-digit channel number

      if (zS < 10) {
        zN = "0" + zN;
      }

      CopyData = CopyData + "#define SLL" + zH + " " + str(memVLL[zS]);
      CopyData = CopyData + "\t// servo " + zN + " lower limit value";
      CopyData = CopyData + CR;

    }

    for (zS = 0; zS < 16; zS++) {
      zH = str(zS);

      if (zS == 10) {
        zH = "A";
      }  // replace 10,11,...,15 with A,B,..,F
      if (zS == 11) {
        zH = "B";
      }
      if (zS == 12) {
        zH = "C";
      }
      if (zS == 13) {
        zH = "D";
      }
      if (zS == 14) {
        zH = "E";
      }
      if (zS == 15) {
        zH = "F";
      }

      zN = str(zS);  // two-digit channel number

      if (zS < 10) {
        zN = "0" + zN;
      }

      CopyData = CopyData + "#define SRV" + zH + " " + str(memVal[zS]);
      CopyData = CopyData + "\t// servo " + zN + " reset value";
      CopyData = CopyData + CR;

    }

    for (zS = 0; zS < 16; zS++) {
      zH = str(zS);

      if (zS == 10) {
        zH = "A";
      }  // replace 10,11,...,15 with A,B,..,F
      if (zS == 11) {
        zH = "B";
      }
      if (zS == 12) {
        zH = "C";
      }
      if (zS == 13) {
        zH = "D";
      }
      if (zS == 14) {
        zH = "E";
      }
      if (zS == 15) {
        zH = "F";
      }

      zN = str(zS);  // two-digit channel number

      if (zS < 10) {
        zN = "0" + zN;
      }

      CopyData = CopyData + "#define SUL" + zH + " " + str(memVUL[zS]);
      CopyData = CopyData + "\t// servo " + zN + " upper limit value";
      CopyData = CopyData + CR;

    }

    msgTx = "List Copied";

    drawTxMsg();  // display monitor message  

  }

  // Set the text content to the clipboard
  StringSelection data = new StringSelection(CopyData);
  // The StringSelection is both the content and its clipboard owner.
  Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
  clipboard.setContents(data, data);

  drawFlag = 1;  // update message

}  // end of copyToClipboard()


public void countChannels() {

  Ch_Cnt=0;
  
  for (int zC = 0; zC < 16; zC++) {

    if (Ch_En[zC]) {  // true
      
      Ch_Cnt++;
     
    }
   
  }
  
}


public void decActiveSliders() {

  int zservoTgt = servoTgt;

  // servoTgt is the loop variable because decXSlider acts on servoTgt. The caller's selection is
  // restored afterwards.
  for (servoTgt = 0; servoTgt < 16; servoTgt++) {

    if (Ch_En[servoTgt]) {   // true

      decXSlider();

    }

  }

  servoTgt = zservoTgt;  // restore

}  // end of decActiveSliders()


public void decDither() {
  
  if (comFlag < 1) {
  
    return;

  }  // escape if not connected
    
  // Disabled for mode 1 to 3
  if (AppMode > 0) {

    return;  // escape unless mode 0

  }  
  
  // The dither step stays within 1..20.
  if (DitherVal > 1) {
   
    DitherVal--;
    
    drawFlag = 1;
  }
  
  if (Dither) {
 
    // 50 ticks instead of 25 make drawDither show DitherVal for the first 500 ms (DitherCnt > 25)
    // before the phase offsets show.
    DitherCnt = 50;
    DitherPhase = 0;
    
  }


}


public void decFreq() {

  if (comFlag < 1) {

    return;  // escape if not connected

  }

  // Disabled for mode 1 to 3
  if (AppMode > 0) {

    return;  // escape unless mode 0

  }

  // Frequency steps stay within 40..100 Hz. Each step is sent to the controller straight away.
  if (Freq > 40) {  // lower frequency limit

    Freq--;

    drawFlag = 1;

    msgTx = "SF" + str(Freq) + ".";
    usbPortWrite(msgTx);

  }

}  // end of decFreq()


public void decXSlider() {

  if (comFlag < 1) {

    return;  // escape if not Connected

  }

  // Test for LL
  if (servoVal[servoTgt] > servoVLL[servoTgt]) {

    servoLast = servoVal[servoTgt];
    
    // Holding Shift steps by 5 instead of 1. The result is clamped to the lower limit.
    if (keySHIFT == true) {

      servoVal[servoTgt] = servoVal[servoTgt] - 5;
      
    } 
    else {

      servoVal[servoTgt] = servoVal[servoTgt] - 1;
      
    }

    // Check servoVal boundary condition
    if (servoVal[servoTgt] < servoVLL[servoTgt]) {

      servoVal[servoTgt] = servoVLL[servoTgt];

    }

    setXSlider();  // update slider

    // In mode 0 a disabled channel is still sent a value of 0. In modes 1 to 3 nothing is sent for
    // a disabled channel.
    if (AppMode == 0) { // PWM mode (DEFAULT)
      
      // Send value to servo

      if (Ch_En[servoTgt]) {

        msgTx = "ST" + str(servoTgt) + "." + "SV" + str(servoVal[servoTgt]) + ".";
      } 
      else {

        msgTx = "ST" + str(servoTgt) + "." + "SV0.";

      }

      usbPortWrite(msgTx);  // send message to UART

    }

    if (AppMode == 1) { // servo angle setup

      // Send servo angle
      msgTx = "ST" + str(servoTgt) + "." + "SA" + str(servoVal[servoTgt]) + ".";
      if (Ch_En[servoTgt]) {

        usbPortWrite(msgTx);

      }

    }

    if (AppMode == 2) { // servo PWM setup

      // Send servo PWM value
      msgTx = "ST" + str(servoTgt) + "." + "SV" + str(servoVal[servoTgt]) + ".";
      if (Ch_En[servoTgt]) {

        usbPortWrite(msgTx);

      }

    }

    if (AppMode == 3) { // LX-16A servo setup

      // Send LX-16A value
      msgTx = "LT" + str(servoTgt) + "." + "LV" + str(servoVal[servoTgt]) + ".";
      if (Ch_En[servoTgt]) {

        usbPortWrite(msgTx);

      }

    }

    // Update memory lamp state
    valueChanged();

    drawFlag = 1;
  }

}  // end of decXSlider()


public void drawBlankouts() {

  stroke(255, 255, 255);  // white outline

  strokeWeight(LnW);

  fill(255, 255, 255);

  rect(276, 7, 420 + 3, 31 + 7);  // mode title text

  rect(781, 31, 31 + 1, 604 + 32);  // mem lamp rbox

  rect(700, 658, 77 + 1, 36);  // copy button

  // Text colour is global state: each draw routine sets TR/TG/TB before drawing text and resets
  // them after.
  TR = 0;
  TG = 0;
  TB = 0;


  // Set mode title text
  if (AppMode == 1) {

    drawTxtField("- Angle Mode", 278, 17);

  }

  if (AppMode == 2) {

    drawTxtField("- PWM Mode", 278, 17);

  }
  
  if (AppMode == 3) {

    drawTxtField("- LX-16A Servo Mode", 278, 17);

    TB = 255;  // Blue text
    
    stroke(0, 0, 0);  // Black outline

    strokeWeight(LnW);

    fill(255, 255, 255);

    rect(696, 665, 82 + 1, 26);  // timer rbox

    if (msRun) {
      
      drawTxtCtrField(str(millis() - msTimer), 737, 670);

    }
    
    else {

      drawTxtCtrField(str(msTimer), 737, 670);

    }



  } 


  // Leaves blue text set for the value and limit fields drawn next in modes 1 to 3.
  TB = 255;  // blue text colour


} // end of drawBlankouts()

// ---------------------------------------------------------
// Monitor COM port status

public void drawCOMMsg() {


  if (comFlag < 1) {  // text = red if not connected

    TR = 255;
  }

  drawTxtCtrField(msgCOM, 147, 672);  // display COM port name

  TR = 0;  // reset to black text

}


public void drawDither() {
  
  // Disabled for mode 1 to 3
  if (AppMode > 0) {

    return;  // escape unless mode 0

  }  
  
  if (comFlag < 1) { 
  
    TR = 255; TG = 0; TB = 0;  // red text

  }
  
  else if (Dither) {
  
    TR = 0; TG = 0; TB = 255;  // blue text
    BR = 255; BG = 255; BB = 0; 
  
  }
  
  else {

    TR = 150; TG = 150; TB = 150;  // gray text
    BR = 255; BG = 255; BB = 255; 

  }
  
 if ((comFlag > 0) && (Dither)) {
  
  
String zTx$ = "  ";  // two spaces

  // While the counter is above 25, after a dither step change, the step size is shown instead of
  // the current offset.
  if (DitherCnt > 25) { 
  
    zTx$ += str(DitherVal);
    
  }
  
  else {
  
    if (DitherOffset > 0) { 
    
    // Positive offsets get a leading '+'. The two-space prefix is dropped so the width stays
    // similar.
    zTx$ = " +";
    
    }
    
    zTx$ += str(DitherOffset);
  
  }  // end of positive check
  
  // add spaces
   zTx$ += " ";
  
  drawTxtCtrField(zTx$, 588, 18); // display dither value

} // end of dither flash section

else {

  drawTxtCtrField("  " + str(DitherVal) + "  ", 588, 18);

  }

  TR = 0;
  TG = 0;
  TB = 255;  // blue text
  BR = 255;
  BG = 255;
  BB = 255;

} // end of drawDither

// ---------------------------------------------------------
// Monitor PWM frequency 
// ---------------------------------------------------------------------

public void drawFreqMsg() {

  // Disabled for mode 1 to 3
  if (AppMode > 0) {

    return;  // escape unless mode 0

  }

 if (comFlag < 1) { 
  
  TR = 255; TG = 0; TB = 0;  // red text
 
 }

  drawTxtCtrField(str(Freq), 490, 18); // display prog. freq.

  TR = 0;

}  // end of drawFreqMsg()


// ---------------------------------------------------------
// Monitor Context sensitive Help text
// ---------------------------------------------------------------------

public void drawHelp() {

  TR = 0;
  TG = 0;
  TB = 255;  // blue text

  drawTxtCtrField(Help$, 408, 702);

}  // end of drawHelp()


// ---------------------------------------------------------
// Draw servo slider bar charts
// ---------------------------------------------------------------------

public void drawJoyX() {

  int zXw = 16;

  if (comFlag < 1) { 
  
    return;

  }  // escape if not connected
  
  // In mode 0 the sliders stay hidden until the full set of limits has been received.
  if ((!data_loaded) && (AppMode == 0)) {
  
  return;   // escape

   }
   
  stroke(0, 0, 0);  // black line
  strokeWeight(2);

  // Define servo Slider Bars
  // rect (X, Y, Width, Height)

  if (AppMode < 3) {
  
  if (Ch_En[0]) {  //  enabled channel

    fill(255, 100, 100);  // red

  } else {  // disabled channel (white fill)

    fill(255, 255, 255);  // white
  }

  rect (JoyXval[0] - zXw, JoyY - 22, zXw + zXw, 30);

  }
  
  if (Ch_En[1]) {

    fill(255, 100, 100);  // red

  } 
  else {

    fill(255, 255, 255);  // white

  }

  rect (JoyXval[1] - zXw, JoyY + 16, zXw + zXw, 30);


  if (Ch_En[2]) {

    fill(255, 100, 100);  // red

  } 
  else {

    fill(255, 255, 255);  // white

  }

  rect (JoyXval[2] - zXw, JoyY + 54, zXw + zXw, 31);


  if (Ch_En[3]) {

    fill(255, 100, 100);  // red

  } 
  else {

    fill(255, 255, 255);  // white

  }

  rect (JoyXval[3] - zXw, JoyY + 93, zXw + zXw, 31);


  if (Ch_En[4]) {

    fill(255, 100, 100);  // red

  } 
  else {

    fill(255, 255, 255);  // white

  }

  rect (JoyXval[4] - zXw, JoyY + 131, zXw + zXw, 31);


  if (Ch_En[5]) {

    fill(255, 100, 100);  // red

  } 
  else {

    fill(255, 255, 255);  // white

  }

  rect (JoyXval[5] - zXw, JoyY + 169, zXw + zXw, 31);


  if (Ch_En[6]) {

    fill(255, 100, 100);  // red

  } 
  else {

    fill(255, 255, 255);  // white

  }

  rect (JoyXval[6] - zXw, JoyY + 208, zXw + zXw, 31);

  if (Ch_En[7]) {

    fill(255, 100, 100);  // red

  } 
  else {

    fill(255, 255, 255);  // white

  }

  rect (JoyXval[7] - zXw, JoyY + 246, zXw + zXw, 31);


  if (Ch_En[8]) {

    fill(255, 100, 100);  // red

  } 
  else {

    fill(255, 255, 255);  // white

  }

  rect (JoyXval[8] - zXw, JoyY + 285, zXw + zXw, 31);

  if (Ch_En[9]) {

    fill(255, 100, 100);  // red

  } 
  else {

    fill(255, 255, 255);  // white

  }

  rect (JoyXval[9] - zXw, JoyY + 323, zXw + zXw, 31);


  if (Ch_En[10]) {

    fill(255, 100, 100);  // red

  } 
  else {

    fill(255, 255, 255);  // white

  }

  rect (JoyXval[10] - zXw, JoyY + 361, zXw + zXw, 31);


  if (Ch_En[11]) {

    fill(255, 100, 100);  // red

  } 
  else {

    fill(255, 255, 255);  // white

  }

  rect (JoyXval[11] - zXw, JoyY + 400, zXw + zXw, 31);


  if (Ch_En[12]) {

    fill(255, 100, 100);  // red

  } 
  else {

    fill(255, 255, 255);  // white

  }

  rect (JoyXval[12] - zXw, JoyY + 438, zXw + zXw, 31);


  if (Ch_En[13]) {

    fill(255, 100, 100);  // red

  } 
  else {

    fill(255, 255, 255);  // white

  }

  rect (JoyXval[13] - zXw, JoyY + 476, zXw + zXw, 31);


  if (Ch_En[14]) {

    fill(255, 100, 100);  // red

  } 
  else {

    fill(255, 255, 255);  // white

  }

  rect (JoyXval[14] - zXw, JoyY + 515, zXw + zXw, 31);


  if (Ch_En[15]) {

    fill(255, 100, 100);  // red

  } 
  else {

    fill(255, 255, 255);  // white

  }

  rect (JoyXval[15] - zXw, JoyY + 554, zXw + zXw, 31);

}  //end of drawJoyX()


// ---------------------------------------------------------
// Monitor Servo Lower Limit
// ---------------------------------------------------------------------
public void drawLLMsg() {

  if (comFlag < 1) { 
  
    return;

  }

  int zX = 121 + 61;
  
  if (AppMode < 3) {

    // The seven-space field is drawn first to wipe a longer previous value. Row 0 is skipped in
    // mode 3.
    drawTxtCtrField("       ", zX, 57);

    drawTxtCtrField(str(servoVLL[0]), zX, 57);
  }
  
  drawTxtCtrField("       ", zX, 57 + 38);

  drawTxtCtrField(str(servoVLL[1]), zX, 57 + 38);


  drawTxtCtrField("       ", zX, 57 + 77);

  drawTxtCtrField(str(servoVLL[2]), zX, 57 + 77);


  drawTxtCtrField("       ", zX, 57 + 115);

  drawTxtCtrField(str(servoVLL[3]), zX, 57 + 115);


  drawTxtCtrField("       ", zX, 57 + 154);

  drawTxtCtrField(str(servoVLL[4]), zX, 57 + 154);


  drawTxtCtrField("       ", zX, 57 + 192);

  drawTxtCtrField(str(servoVLL[5]), zX, 57 + 192);


  drawTxtCtrField("       ", zX, 57 + 231);

  drawTxtCtrField(str(servoVLL[6]), zX, 57 + 231);


  drawTxtCtrField("       ", zX, 57 + 269);

  drawTxtCtrField(str(servoVLL[7]), zX, 57 + 269);


  drawTxtCtrField("       ", zX, 57 + 307);

  drawTxtCtrField(str(servoVLL[8]), zX, 57 + 307);


  drawTxtCtrField("       ", zX, 57 + 345);

  drawTxtCtrField(str(servoVLL[9]), zX, 57 + 345);


  drawTxtCtrField("       ", zX, 57 + 383);

  drawTxtCtrField(str(servoVLL[10]), zX, 57 + 383);


  drawTxtCtrField("       ", zX, 57 + 422);

  drawTxtCtrField(str(servoVLL[11]), zX, 57 + 422);


  drawTxtCtrField("       ", zX, 57 + 461);

  drawTxtCtrField(str(servoVLL[12]), zX, 57 + 461);


  drawTxtCtrField("       ", zX, 57 + 499);

  drawTxtCtrField(str(servoVLL[13]), zX, 57 + 499);


  drawTxtCtrField("       ", zX, 57 + 537);

  drawTxtCtrField(str(servoVLL[14]), zX, 57 + 537);


  drawTxtCtrField("       ", zX, 57 + 575);

  drawTxtCtrField(str(servoVLL[15]), zX, 57 + 575);

}


public void drawMemlamps() {

  if (comFlag < 1) { 
  
    return;

  }  // escape if not connected

  // Disabled for mode 1 to 3
  if (AppMode > 0) {

    return;  // escape unless mode 0

  }

  stroke(255, 255, 255);  // white outline

  strokeWeight(LnW);

  for (int i = 0; i < 16; i++) {  // test all 16 values

    switch (memLamp[i]) {  // state selector

    case 0:  // locked
      fill(128, 128, 128);  // gray
      break;

    case 1:  // saved =green
      fill(40, 210, 0);  // green
      break;

    case 2:  // modified =yellow
      fill(220, 220, 40);  // yellow
      break;

    case 3:  // held = blue
      fill(64, 64, 255);  // blue
      break;

    case 4:  // held = magenta
      fill(210, 64, 210);  // magenta
      break;
    }

    // Select channel
    switch (i) {

    case 0:  // channel 0
      rect(787, 53, 20, 20);
      break;

    case 1:  // channel 1
      rect(787, 92, 20, 20);
      break;

    case 2:  // channel 2
      rect(787, 130, 20, 20);
      break;

    case 3:  // channel 3
      rect(787, 168, 20, 20);
      break;

    case 4:  // channel 4
      rect(787, 207, 20, 20);
      break;

    case 5:  // channel 5
      rect(787, 246, 20, 20);
      break;

    case 6:  // channel 6
      rect(787, 284, 20, 20);
      break;

    case 7:  // channel 7
      rect(787, 322, 20, 20);
      break;

    case 8:  // channel 8
      rect(787, 360, 20, 20);
      break;

    case 9:  // channel 9
      rect(787, 399, 20, 20);
      break;

    case 10:  // channel 10
      rect(787, 437, 20, 20);
      break;

    case 11:  // channel 11
      rect(787, 475, 20, 20);
      break;

    case 12:  // channel 12
      rect(787, 514, 20, 20);
      break;

    case 13:  // channel 13
      rect(787, 552, 20, 20);
      break;

    case 14:  // channel 14
      rect(787, 591, 20, 20);
      break;

    case 15:  // channel 15
      rect(787, 629, 20, 20);
      break;
    }  // end of mem channel selector

  }  // end of mem value test
}  // end of drawMemlamps()


// ---------------------------------------------------------
// Monitor Mouse Position
// ---------------------------------------------------------------------

public void drawMouseXY() {

  int Xpos;
  int Ypos;

  // Redraws only when the mouse has moved since the last box was drawn.
  if ((mX != mXL) || (mY != mYL)) {

    stroke(255, 0, 0, 128);  // transparent red
    strokeWeight(LnW);

    line(0, mY, 725 + 98, mY);
    line(mX, 0, mX, 622 + 109);

    // The coordinate box flips left of or above the cursor past the window middle, so it stays
    // inside the 824x732 window.
    if (mX > 412) {  // test horizontal query pos.

      Xpos = mX - 58;

    } 
    else
    {

      Xpos = mX + 8;  // query to the right
    }

    if (mY > 380) {  // test vertical query pos.

      Ypos = mY - 38;

    } 
    else
    {

      Ypos = mY + 8;  // query below
    }

    // clear mouse coordinates box
    stroke(0, 0, 0);  // black outline
    fill(255, 255, 255);
    rect(Xpos, Ypos, 39 + 11, 30);

    // show new coordinates
    fill(0, 0, 0);  // black text
    text("X=" + mX, Xpos + 4, Ypos + 13);
    text("Y=" + mY, Xpos + 4, Ypos + 27);

    mXL = mX;  // update last mouse position
    mYL = mY;
  }
}  // end of drawMouseXY()


// ---------------------------------------------------------
// Monitor servo PWM enable lamp
// ---------------------------------------------------------------------
public void drawOElamp() {
  
   if (comFlag < 1) { 
  
    return;

  }
  
  // Disabled for mode 1 to 3
  if (AppMode > 0) {

    return;  // escape unless mode 0

  }
  
  if (servoOE > 0) {
    
    fill(20, 210, 0);  // green
    
  }
  
  else {
    
    fill(255, 20, 0);  // red
  
  }
  
  stroke(255, 255, 255);  // white outline

  strokeWeight(LnW);
  
  rect(682, 10, 10 + 1, 29 + 1);	// lamp

}  // end of drawOElamp()


// ---------------------------------------------------------
// Monitor messages received from USB port
// ---------------------------------------------------------
public void drawRxMsg() {

  drawTxtField("                                             ", 242, 672);

  drawTxtField(msgRx, 242, 672);  // display monitor message

}


// ---------------------------------------------------------
// Monitor servo values
// ---------------------------------------------------------
public void drawServoVal() {

  String zSV$ = "";
  int zSD = 0;

  if (comFlag < 1) { 
  
    return;

  }  // escape if not connected
  
  int zX = 61+21;
  
  if (mDwn > 0) {
            
    // While a button is held, the displayed value has no dither offset.
    DitherOffset = 0;
            
  }

  if (AppMode < 3) {
  
  zSV$ = str(servoVal[0]);
  
  if ((servoTgt == 0) && (Dither) && (Ch_En[0])) {
  
    zSD = servoVal[0] + DitherOffset;
    
    zSD = max(zSD, servoVLL[0]);
    
    zSD = min(zSD, servoVUL[0]);
    
    zSV$ = str(zSD);
    
   }
   
   drawTxtField("       ", zX, 57);
   
   drawTxtField(zSV$, zX, 57);
   
   }
   
  zSV$ = str(servoVal[1]);
  
  if ((servoTgt == 1) && (Dither) && (Ch_En[1])) {
  
    zSD = servoVal[1] + DitherOffset;
    
    zSD = max(zSD, servoVLL[1]);
    
    zSD = min(zSD, servoVUL[1]);
    
    zSV$ = str(zSD);
    
   }
   
   drawTxtField("       ", zX, 95);  
   
   drawTxtField(zSV$, zX, 95);


  zSV$ = str(servoVal[2]);
  
  if ((servoTgt == 2) && (Dither) && (Ch_En[2])) {
  
    zSD = servoVal[2] + DitherOffset;
    
    zSD = max(zSD, servoVLL[2]);
    
    zSD = min(zSD, servoVUL[2]);
    
    zSV$ = str(zSD);
    
   }
  drawTxtField("       ", zX, 95 + 39);
   
  drawTxtField(zSV$, zX, 95 + 39);


  zSV$ = str(servoVal[3]);
  
  if ((servoTgt == 3) && (Dither) && (Ch_En[3])) {
  
    zSD = servoVal[3] + DitherOffset;
    
    zSD = max(zSD, servoVLL[3]);
    
    zSD = min(zSD, servoVUL[3]);
    
    zSV$ = str(zSD);
    
   }
   drawTxtField("       ", zX, 95 + 77);
   
   drawTxtField(zSV$, zX, 95 + 77);


  zSV$ = str(servoVal[4]);
  
  if ((servoTgt == 4) && (Dither) && (Ch_En[4])) {
  
    zSD = servoVal[4] + DitherOffset;
    
    zSD = max(zSD, servoVLL[4]);
    
    zSD = min(zSD, servoVUL[4]);
    
    zSV$ = str(zSD);
    
   }   
   
   drawTxtField("       ", zX, 95 + 116);
   
   drawTxtField(zSV$, zX, 95 + 116);


  zSV$ = str(servoVal[5]);
  
  if ((servoTgt == 5) && (Dither) && (Ch_En[5])) {
  
    zSD = servoVal[5] + DitherOffset;
    
    zSD = max(zSD, servoVLL[5]);
    
    zSD = min(zSD, servoVUL[5]);
    
    zSV$ = str(zSD);
    
   }
  drawTxtField("       ", zX, 95 + 154);
   
  drawTxtField(zSV$, zX, 95 + 154);


  zSV$ = str(servoVal[6]);
  
  if ((servoTgt == 6) && (Dither) && (Ch_En[6])) {
  
    zSD = servoVal[6] + DitherOffset;
    
    zSD = max(zSD, servoVLL[6]);
    
    zSD = min(zSD, servoVUL[6]);
    
    zSV$ = str(zSD);
    
   }
  drawTxtField("       ", zX, 95 + 193);
    
  drawTxtField(zSV$, zX, 95 + 193);


  zSV$ = str(servoVal[7]);
  
  if ((servoTgt == 7) && (Dither) && (Ch_En[7])) {
  
    zSD = servoVal[7] + DitherOffset;
    
    zSD = max(zSD, servoVLL[7]);
    
    zSD = min(zSD, servoVUL[7]);
    
    zSV$ = str(zSD);
    
   }  
  drawTxtField("       ", zX, 95 + 231);   
   
  drawTxtField(zSV$, zX, 95 + 231);


  zSV$ = str(servoVal[8]);
  
  if ((servoTgt == 8) && (Dither) && (Ch_En[8])) {
  
    zSD = servoVal[8] + DitherOffset;
    
    zSD = max(zSD, servoVLL[8]);
    
    zSD = min(zSD, servoVUL[8]);
    
    zSV$ = str(zSD);
    
   }
  drawTxtField("       ", zX, 95 + 269);
   
  drawTxtField(zSV$, zX, 95 + 269);


  zSV$ = str(servoVal[9]);
  
  if ((servoTgt == 9) && (Dither) && (Ch_En[9])) {
  
    zSD = servoVal[9] + DitherOffset;
    
    zSD = max(zSD, servoVLL[9]);
    
    zSD = min(zSD, servoVUL[9]);
    
    zSV$ = str(zSD);
    
   }
  drawTxtField("       ", zX, 95 + 307);
   
  drawTxtField(zSV$, zX, 95 + 307);


  zSV$ = str(servoVal[10]);
  
  if ((servoTgt == 10) && (Dither) && (Ch_En[10])) {
  
    zSD = servoVal[10] + DitherOffset;
    
    zSD = max(zSD, servoVLL[10]);
    
    zSD = min(zSD, servoVUL[10]);
    
    zSV$ = str(zSD);
    
   }
  drawTxtField("       ", zX, 95 + 345);
   
  drawTxtField(zSV$, zX, 95 + 345);


  zSV$ = str(servoVal[11]);
  if ((servoTgt == 11) && (Dither) && (Ch_En[11])) {
  
    zSD = servoVal[11] + DitherOffset;
    
    zSD = max(zSD, servoVLL[11]);
    
    zSD = min(zSD, servoVUL[11]);
    
    zSV$ = str(zSD);
    
   }

  drawTxtField("       ", zX, 95 + 384);   
    
  drawTxtField(zSV$, zX, 95 + 384);


  zSV$ = str(servoVal[12]);
  if ((servoTgt == 12) && (Dither) && (Ch_En[12])) {
  
    zSD = servoVal[12] + DitherOffset;
    
    zSD = max(zSD, servoVLL[12]);
    
    zSD = min(zSD, servoVUL[12]);
    
    zSV$ = str(zSD);
    
   }
  drawTxtField("       ", zX, 95 + 423);
   
  drawTxtField(zSV$, zX, 95 + 423);

  zSV$ = str(servoVal[13]);
  
  if ((servoTgt == 13) && (Dither) && (Ch_En[13])) {
  
    zSD = servoVal[13] + DitherOffset;
    
    zSD = max(zSD, servoVLL[13]);
    
    zSD = min(zSD, servoVUL[13]);
    
    zSV$ = str(zSD);
    
   }
  drawTxtField("       ", zX, 95 + 461);
   
  drawTxtField(zSV$, zX, 95 + 461);


  zSV$ = str(servoVal[14]);
  
  if ((servoTgt == 14) && (Dither) && (Ch_En[14])) {
  
    zSD = servoVal[14] + DitherOffset;
    
    zSD = max(zSD, servoVLL[14]);
    
    zSD = min(zSD, servoVUL[14]);
    
    zSV$ = str(zSD);
    
   }
  drawTxtField("       ", zX, 95 + 499);   
   
   drawTxtField(zSV$, zX, 95 + 499);


  zSV$ = str(servoVal[15]);
  
  if ((servoTgt == 15) && (Dither) && (Ch_En[15])) {
  
    zSD = servoVal[15] + DitherOffset;
    
    zSD = max(zSD, servoVLL[15]);
    
    zSD = min(zSD, servoVUL[15]);
    
    zSV$ = str(zSD);
    
   }
  drawTxtField("       ", zX, 95 + 537);
   
  drawTxtField(zSV$, zX, 95 + 537);

}


// ---------------------------------------------------------
// Draw text with centred reference position
// ---------------------------------------------------------------------
public void drawTxtCtrField(String zM, int zX, int zY) {

  // Centres the text on zX. The background-coloured box underneath paints over the previous text.
  zX = zX - (int) (textWidth(zM)/2);
  
  // BR/BG/BB are shared state: dither sets yellow while active, and drawDither resets them to
  // white afterwards.
  stroke(BR, BG, BB);  // background outline (invisible)
  fill(BR, BG, BB);

  rect(zX, zY, textWidth(zM), 15);

  fill(TR, TG, TB);  // text colour

  text(zM, zX, zY + 12);

}


// ---------------------------------------------------------
// Monitor messages transmitted to USB port
// ---------------------------------------------------------
public void drawTxMsg() {

  drawTxtField("                                       ", 498, 672);

  drawTxtField(msgTx, 498, 672);  // display monitor message

}


// ---------------------------------------------------------
// Draw text at reference position
// ---------------------------------------------------------------------

public void drawTxtField(String zM, int zX, int zY) {

  stroke(242, 242, 242);  // light gray outline
  fill(242, 242, 242);

  rect(zX, zY, 2 + 6 + textWidth(zM), 12 + 2);

  fill(TR, TG, TB);  // text colour

  text(zM, zX + 4, zY + 12);

}


// ---------------------------------------------------------
// Monitor Servo Upper Limit
// ---------------------------------------------------------------------
public void drawULMsg() {

  if (comFlag < 1) { 
  
    return;

  }

  int zX = 677 + 61;
  
  if (AppMode < 3) {

    // The seven-space field is drawn first to wipe a longer previous value. Row 0 is skipped in
    // mode 3.
    drawTxtCtrField("       ", zX, 57);

    drawTxtCtrField(str(servoVUL[0]), zX, 57);
  }
  
  drawTxtCtrField("       ", zX, 57 + 38);

  drawTxtCtrField(str(servoVUL[1]), zX, 57 + 38);


  drawTxtCtrField("       ", zX, 57 + 77);

  drawTxtCtrField(str(servoVUL[2]), zX, 57 + 77);


  drawTxtCtrField("       ", zX, 57 + 115);

  drawTxtCtrField(str(servoVUL[3]), zX, 57 + 115);


  drawTxtCtrField("       ", zX, 57 + 154);

  drawTxtCtrField(str(servoVUL[4]), zX, 57 + 154);


  drawTxtCtrField("       ", zX, 57 + 192);

  drawTxtCtrField(str(servoVUL[5]), zX, 57 + 192);


  drawTxtCtrField("       ", zX, 57 + 231);

  drawTxtCtrField(str(servoVUL[6]), zX, 57 + 231);


  drawTxtCtrField("       ", zX, 57 + 269);

  drawTxtCtrField(str(servoVUL[7]), zX, 57 + 269);


  drawTxtCtrField("       ", zX, 57 + 307);

  drawTxtCtrField(str(servoVUL[8]), zX, 57 + 307);


  drawTxtCtrField("       ", zX, 57 + 345);

  drawTxtCtrField(str(servoVUL[9]), zX, 57 + 345);


  drawTxtCtrField("       ", zX, 57 + 383);

  drawTxtCtrField(str(servoVUL[10]), zX, 57 + 383);


  drawTxtCtrField("       ", zX, 57 + 422);

  drawTxtCtrField(str(servoVUL[11]), zX, 57 + 422);


  drawTxtCtrField("       ", zX, 57 + 461);

  drawTxtCtrField(str(servoVUL[12]), zX, 57 + 461);


  drawTxtCtrField("       ", zX, 57 + 499);

  drawTxtCtrField(str(servoVUL[13]), zX, 57 + 499);


  drawTxtCtrField("       ", zX, 57 + 537);

  drawTxtCtrField(str(servoVUL[14]), zX, 57 + 537);


  drawTxtCtrField("       ", zX, 57 + 575);

  drawTxtCtrField(str(servoVUL[15]), zX, 57 + 575);

}

// ---------------------------------------------------------
// Send exit message when the window exits.
// ---------------------------------------------------------

@Override
public void exit() {

  // The exit message is queued on the transmit buffer. The draw loop's transmit tick does not run
  // again, so the queue is sent from here in its 64-byte slices, each followed by the short delay,
  // before the sketch closes.
  usbPortWrite("XX.");  // send exit message

  do {

    usbPortOp();  // transmit part of the buffer

    delay(20);

  } while (usbBuff.length() > 0);

  super.exit();

}


// ---------------------------------------------------------
// Get the next available COM port
// ---------------------------------------------------------

public void getCOMPort() {

  if (comFlag > 0) {

    closeCOMPort();  // close COM port

    // Gives the closed port time to release before another is opened.
    delay(100);  // wait before selecting another

  }

  comListLength = Serial.list().length;

  if (comListLength > 0) {

    // The pointer advances before use, so each click selects the next port and wraps to the first.
    // The first call opens index 1 when more than one port exists.
    comPnt++;  // increment to next port

    if (comPnt >= comListLength) {

      comPnt = 0;  // reset to first port

    }

    comName = Serial.list()[comPnt];
    println(comName);  // display comport

    // Open connection
    try {
      // 115200 baud. If opening throws, the connection stays flagged as absent.
      usbPort = new Serial (this, comName, 115200);  // set selected port.

      comFlag = 1;  // flag valid connection

      msgCOM = comName;

      msgTx = "USB Connected";
      println(msgTx);
    }

    catch (Exception e) {

      comFlag = 0;  // flag no connection

      msgCOM = "-Error-";
    }
  } 
  else {

    comFlag = 0;  // flag no connection

    msgCOM = "- NA -";
  }

  drawFlag = 1;  // updates Connected/Disconnected display

}  // end of getCOMPort()


public void incActiveSliders() {

  int zservoTgt = servoTgt;

  // servoTgt is the loop variable because incXSlider acts on servoTgt. The caller's selection is
  // restored afterwards.
  for (servoTgt = 0; servoTgt < 16; servoTgt++) {

    if (Ch_En[servoTgt]) {   // true

      incXSlider();

    }

  }

  servoTgt = zservoTgt;  // restore

}  // end of incActiveSliders()


public void incDither() {
  
  if (comFlag < 1) {
  
  return;

  }  // escape if not connected
  
  // Disabled for mode 1 to 3
  if (AppMode > 0) {

    return;  // escape unless mode 0

  }  
  
  // The dither step stays within 1..20.
  if (DitherVal < 20) {
   
    DitherVal++;
    
    drawFlag = 1;
  }
  
   if (Dither) {
 
    DitherCnt = 50;
    DitherPhase = 0;
    
  }


}


public void incFreq() {

  if (comFlag < 1) {

    return;  // escape if not connected

  }

  // Disabled for mode 1 to 3
  if (AppMode > 0) {

    return;  // escape unless mode 0

  }

  // Frequency steps stay within 40..100 Hz. Each step is sent to the controller straight away.
  if (Freq < 100) {  // upper frequency limit

    Freq++;

    drawFlag = 1;

    msgTx = "SF" + str(Freq) + ".";
    usbPortWrite(msgTx);

  }

}  // end of incFreq()


public void incXSlider() {

  if (comFlag < 1) {

    return;  // escape if not connected

  }

  // Test for UL
  if (servoVal[servoTgt] < servoVUL[servoTgt]) {

    servoLast = servoVal[servoTgt];

    // Holding Shift steps by 5 instead of 1. The result is clamped to the upper limit.
    if (keySHIFT == true) {

      servoVal[servoTgt] = servoVal[servoTgt] + 5;

    } 
    else {

      servoVal[servoTgt] = servoVal[servoTgt] + 1;

    }

    // Check servoVal boundary condition
    if (servoVal[servoTgt] > servoVUL[servoTgt]) {

      servoVal[servoTgt] = servoVUL[servoTgt];

    }

    setXSlider();  // update slider

    if (AppMode == 0) { // PWM mode (DEFAULT)
      
      // Send value to servo

      if (Ch_En[servoTgt]) {

        msgTx = "ST" + str(servoTgt) + "." + "SV" + str(servoVal[servoTgt]) + ".";
      } 
      else {

        msgTx = "ST" + str(servoTgt) + "." + "SV0.";

      }

      usbPortWrite(msgTx);  // send message to UART

    }

    if (AppMode == 1) { // servo angle setup

      // Send servo angle
      msgTx = "ST" + str(servoTgt) + "." + "SA" + str(servoVal[servoTgt]) + ".";
      if (Ch_En[servoTgt]) {

        usbPortWrite(msgTx);

      }

    }

    if (AppMode == 2) { // servo PWM setup

      // Send servo PWM value
      msgTx = "ST" + str(servoTgt) + "." + "SV" + str(servoVal[servoTgt]) + ".";
      if (Ch_En[servoTgt]) {

        usbPortWrite(msgTx);

      }

    }

    if (AppMode == 3) { // LX-16A servo setup

      // Send LX-16A value
      msgTx = "LT" + str(servoTgt) + "." + "LV" + str(servoVal[servoTgt]) + ".";
      if (Ch_En[servoTgt]) {

        usbPortWrite(msgTx);

      }

    }

    // Update memory lamp state
    valueChanged();

    drawFlag = 1;
  }

}  // end of incXSlider()


public void LoadDefArrays() {

  // Mode 0 defaults are value 350 within 100..600. The other modes override these below.
  int zS,  zVal = 350, zVLL = 100, zVUL = 600;
 
// Set default values for the current mode
if (AppMode == 1) { 

    // Servo Angle Mode

  zVal = 135;
  zVLL = 0;
  zVUL = 270;
}

if (AppMode == 2) { 

    // Servo PWM Mode

  zVal = 1500;
  zVLL = 500;
  zVUL = 2400;
}

if (AppMode == 3) { 

    // LX-16A Mode

  zVal = 0;
  zVLL = -1000;
  zVUL = 1000;
}
  
  for (zS = 0; zS < 16; zS++) {
  
  servoVal[zS] = zVal;
  
  servoVLL[zS] = zVLL;
  
  servoVUL[zS] = zVUL;
  
  memVal[zS] = zVal;
  
  memVLL[zS] = zVLL;
  
  memVUL[zS] = zVUL;
  
  // All lamps start green (saved) because the mem arrays equal the live ones.
  memLamp[zS] = 1;
  
 }
  
  
}  // end of  LoadDefArrays()


public void MemHeld() {

  if (comFlag < 1) {

    return;  // escape if not connected

  }

  // Disabled for mode 1 to 3
  if (AppMode > 0) {

    return;  // escape unless mode 0

  }

  cursor(WAIT);  // busy cursor

  // Hold servo settings
  memVLL[servoTgt] = servoVLL[servoTgt];
  memVal[servoTgt] = servoVal[servoTgt];
  memVUL[servoTgt] = servoVUL[servoTgt];

  memLamp[servoTgt] = 3;  // saved=blue

  // Clearing the hold counter stops the release from also running MemRecall.
  mDwn = 0;

  drawFlag = 1;

}  // end of MemHeld()


public void MemPressed() {

  if (comFlag < 1) {

    return;  // escape if not connected

  }

  // Disabled for mode 1 to 3
  if (AppMode > 0) {

    return;  // escape unless mode 0

  }

  // Hide memory
  memState = memLamp[servoTgt];
  memLamp[servoTgt] = 0;  // hidden

  drawFlag = 1;

}  // end of MemPressed()


public void MemRecall() {

  if (comFlag < 1) {

    return;  // escape if not connected

  }

  // Disabled for mode 1 to 3
  if (AppMode > 0) {

    return;  // escape unless mode 0

  }

  // Reset servo settings
  servoVLL[servoTgt] = memVLL[servoTgt];
  servoVal[servoTgt] = memVal[servoTgt];
  servoVUL[servoTgt] = memVUL[servoTgt];

  // Also repositions the grip for the recalled value and requests a redraw.
  setSliderX();  // includes Drawflag

  // After a recall, a modified lamp returns to its saved colour: 1 or 2 become green (1), and 3 or
  // 4 become blue (3).
  switch (memState)  // indicate preset
  {
  case 1:
    memLamp[servoTgt] = 1;  // saved=green
    break;

  case 2:
    memLamp[servoTgt] = 1;  // saved=green
    break;

  case 3:
    memLamp[servoTgt] = 3;  // saved=blue
    break;

  case 4:
    memLamp[servoTgt] = 3;  // saved=blue
    break;
  }

  // Reset values on Shield
  
  msgTx = "ST" + str(servoTgt) + ".";  // select servoTgt
  
  if (Ch_En[servoTgt]) {  // test servoTgt
      
    msgTx += "SV" + str(servoVal[servoTgt]) + ".";
      
  } 
  else {

    msgTx += "SV0.";  // Zero
      
  }
    usbPortWrite(msgTx);
    
    msgTx = "ST" + str(servoTgt) + ".";
    
    // send lower limit value
    msgTx += "SL" + str(servoVLL[servoTgt]) + ".";

    usbPortWrite(msgTx);
    
    msgTx = "ST" + str(servoTgt) + ".";
    
    // send upper limit value
    msgTx += "SU" + str(servoVUL[servoTgt]) + ".";

    usbPortWrite(msgTx);

  drawFlag = 1;

}  // end of MemRecall()


public void readXSlider(int zS) {

  if (comFlag < 1) {

    return;  // escape if not Connected

  }

  // In mode 3, channel 0 is not used, so its row ignores input.
  if ((AppMode == 3) && (servoTgt == 0)) {

    return;

  }

  servoLast = servoVal[zS];

  // Calculate slider position JoyXval[] using servoTgt
  JoyXval[zS] = mX - mXD;

  JoyXval[zS] = max(JoyXval[zS], JoyX0); // lower limit
  JoyXval[zS] = min(JoyXval[zS], JoyX1); // upper limit

  // Calculate servoVal value using dragging position
  servoVal[zS] = servoVLL[zS] + (((JoyXval[zS] - JoyX0)*(servoVUL[servoTgt] - servoVLL[servoTgt]))/(JoyX1 - JoyX0));

  servoVal[zS] = max(servoVal[zS], servoVLL[zS]); // lower limit
  servoVal[zS] = min(servoVal[zS], servoVUL[zS]); // upper limit

  if (servoLast != servoVal[zS]) {

    servoLast = servoVal[zS];

    valueChanged();  // indicates servo value change

    if (AppMode == 0) {

      // Send value to servo
      if (Ch_En[zS]) {

        msgTx = "ST" + str(zS) + "." + "SV" + str(servoVal[zS]) + ".";
      } 
      else {

        msgTx = "ST" + str(zS) + "." + "SV0.";

      }

      usbPortWrite(msgTx);

    }

    if (AppMode == 1) { // servo angle setup

      // Send servo angle
      msgTx = "ST" + str(zS) + "." + "SA" + str(servoVal[zS]) + ".";
      if (Ch_En[zS]) {

        usbPortWrite(msgTx);

      }

    }

    if (AppMode == 2) { // servo PWM setup

      // Send servo PWM value
      msgTx = "ST" + str(zS) + "." + "SV" + str(servoVal[zS]) + ".";
      if (Ch_En[zS]) {

        usbPortWrite(msgTx);

      }

    }

    if (AppMode == 3) { // LX-16A servo setup

      // Send LX-16A value
      msgTx = "LT" + str(zS) + "." + "LV" + str(servoVal[zS]) + ".";
      if (Ch_En[zS]) {

        usbPortWrite(msgTx);

      }
    }

    drawFlag = 1;
  }
}


public void RstFreq() {

  if (comFlag < 1) {

    return;  // escape if not connected

  }

  // Disabled for mode 1 to 3
  if (AppMode > 0) {

    return;  // escape unless mode 0

  }

  // Reset PWM frequency

  if (mB == LEFT) {  // select 50 Hz

    // Left-click resets to 50 Hz, and any other button resets to 60 Hz.
    Freq = 50;  // reset to 50Hz

  }  // end of left-click

  else {  // select 60 Hz

    Freq = 60;  // reset to 60Hz

  }  // end of other click


  drawFlag = 1;

  msgTx = "SF" + str(Freq) + ".";
  usbPortWrite(msgTx);  // update Arduino

}


// ---------------------------------------------------------
// Send button string to Arduino
// ---------------------------------------------------------

public void sendButton(String zS) {

  if (comFlag < 1) {

    return;  // escape if not Connected

  }

  msgTx = zS;  // set message

  usbPortWrite(msgTx);  // send message to UART

  drawFlag = 1;  // update status window

}


public void sendExpRq() {

  msgTx = "SE.";  // request echo showing connection to Shield is good

  usbPortWrite(msgTx);  // send message to UART

  drawFlag = 1;  // update status window

}  // end of sendExpRq()


public void sendRESET() {  // send RESET string

  servoOE = 1;  // reset PWM OE lamp (Hi)

  ClearChEn();  // reset channels

  ClearMemLamps();  // reset memory lamps

  // "!" asks the controller to reset. Local OE, channel and lamp state are reset to match.
  msgTx = "!";

  usbPortWrite(msgTx);  // send message to UART

  drawFlag = 1;

} // end of sendRESET()


public void sendServoVal() {

  servoLast = servoVal[servoTgt];

  if (AppMode == 0) {

    // Send value to servo

    if (Ch_En[servoTgt]) {

      msgTx = "ST" + str(servoTgt) + "." + "SV" + str(servoVal[servoTgt]) + ".";

    } 
    else {

      msgTx = "ST" + str(servoTgt) + "." + "SV0.";

    }

    usbPortWrite(msgTx);

  }

  if (AppMode == 1) { // servo angle setup

    // Send servo angle
    msgTx = "ST" + str(servoTgt) + "." + "SA" + str(servoVal[servoTgt]) + ".";
    if (Ch_En[servoTgt]) {

      usbPortWrite(msgTx);

    }
  }

  if (AppMode == 2) { // servo PWM setup

    // Send servo PWM value
    msgTx = "ST" + str(servoTgt) + "." + "SV" + str(servoVal[servoTgt]) + ".";
    if (Ch_En[servoTgt]) {

      usbPortWrite(msgTx);

    }
  }

  if (AppMode == 3) { // LX-16A servo setup

    // Send LX-16A value
    msgTx = "LT" + str(servoTgt) + "." + "LV" + str(servoVal[servoTgt]) + ".";
    if (Ch_En[servoTgt]) {

      usbPortWrite(msgTx);

    }
  }


  drawFlag = 1;
}


public void SetChEn() {  // copy selected channel enable to all channels

  if (comFlag < 1) {

    return;  // escape if not connected

  }

  // Channel 0 unused in LX-16A mode
  if ((AppMode == 3) && (servoTgt == 0)) {

    return;

  }

  int zS = servoTgt;

  // Copies the selected channel's enable state to all 16 channels and sends each one's value,
  // using servoTgt as the loop index because sendServoVal reads it.
  for (servoTgt = 0; servoTgt < 16; servoTgt++) {

    Ch_En[servoTgt] = Ch_En[zS];
    
    sendServoVal();

  }

  servoTgt = zS;  // restore target

  drawFlag = 1;  // redraw with new Ch_En

  countChannels();

   // Dither needs at least one enabled channel, so it is switched off when none remain.
   if ((Ch_Cnt < 1) && (Dither)) {
  
  turnDitherOFF();

} 

}  // end of SetChEn()


// ---------------------------------------------------------
// Set lower servo limit
// ---------------------------------------------------------

public void setLL() {

  if (comFlag < 1) {

    return;  // escape if not Connected

  }

  if ((AppMode == 3) && (servoTgt == 0)) {

    return;

  }

  // The lamp is marked modified only if the limit actually changed.
  LastVal = servoVLL[servoTgt];  // store last limit value

  if (mB == LEFT) {  // match limit to current servoVal

    // Left-click takes the current value as the lower limit but keeps it below the upper limit.
    // Right-click drops it to the mode minimum servoLL.
    servoVLL[servoTgt] = servoVal[servoTgt];

    // Check indices
    if (servoVLL[servoTgt] >= servoVUL[servoTgt]) {  // keep below upper limit

      servoVLL[servoTgt] = servoVLL[servoTgt] - 1;
    }
  } 
  else
  { // right-click, move to servo limit

    servoVLL[servoTgt] = servoLL;

    // Keep the upper limit above it and the value within it, as in setLLValUp
    if (servoVLL[servoTgt] >= servoVUL[servoTgt]) {

      servoVUL[servoTgt] = servoVLL[servoTgt] + 1;
    }

    if (servoVal[servoTgt] < servoVLL[servoTgt]) {

      servoVal[servoTgt] = servoVLL[servoTgt];
    }
  }

  setXSlider();  // update xSlider position

  drawFlag = 1;  // redraw


  msgTx = "SL" + str(servoVLL[servoTgt]) + ".";
  usbPortWrite(msgTx);  // update reference on Shield only

  if (LastVal != servoVLL[servoTgt]) {

    valueChanged();  // indicates servo value change
  }
}  // end of setLL()


public void setLLValDwn() {

  if (comFlag < 1) {

    return;  // escape if not Connected

  }

  if ((AppMode == 3) && (servoTgt == 0)) {

    return;

  }

  // Decrement limit
  if (servoVLL[servoTgt] > servoLL) {

    if (keySHIFT == true) {

      servoVLL[servoTgt] = servoVLL[servoTgt] - 5;
    } 
    else {

      servoVLL[servoTgt] = servoVLL[servoTgt] - 1;
    } 

    // Apply boundary limits
    if (servoVLL[servoTgt] < servoLL) {

      servoVLL[servoTgt] = servoLL;
    }


    setXSlider();  // update slider and formatted value

    drawFlag = 1;  // redraw values


    msgTx = "SL" + str(servoVLL[servoTgt]) + ".";
    usbPortWrite(msgTx);  // update reference on Shield only

    valueChanged();  // indicates servo value change 
  }
}  // end of setLLValDwn()


public void setLLValUp() {

  if (comFlag < 1) {

    return;  // escape if not Connected

  }

  if ((AppMode == 3) && (servoTgt == 0)) {

    return;

  }

  // Increment limit 
  if (servoVLL[servoTgt] < servoUL) {

    if (keySHIFT == true) {

      servoVLL[servoTgt] = servoVLL[servoTgt] + 5;
    } 
    else
    {

      servoVLL[servoTgt] = servoVLL[servoTgt] + 1;
    } 

    // Apply boundary limits
    if (servoVLL[servoTgt] > servoUL) {

      servoVLL[servoTgt] = servoUL;
    }

    // Check indices
    if (servoVLL[servoTgt] >= servoVUL[servoTgt]) {

      servoVUL[servoTgt] = servoVLL[servoTgt] + 1;
    } 

    // The value is pulled up inside the new range so it stays on the slider.
    if (servoVal[servoTgt] < servoVLL[servoTgt]) {  // servo position off-screen

      servoVal[servoTgt] = servoVLL[servoTgt];  // servo moves to limit
    }


    setXSlider();  // update slider and formatted value

    drawFlag = 1;  // redraw values


    msgTx = "SL" + str(servoVLL[servoTgt]) + ".";
    usbPortWrite(msgTx);  // update reference on Shield only

    valueChanged();  // indicates servo value change 
  }
}  // end of setLLValUp()


public void setMode() {

  // Each mode sets its slider range, reloads the default arrays, then repositions the sliders.
  // Defaults must load before positions are computed.
  switch (AppMode) {

  case 0:  // PCA9685 PWM mode
    servoLL = 50;
    servoUL = 600;

    LoadDefArrays();

    setXSlider();  // includes Drawflag

    break;


  case 1:  // Angle mode
    servoLL = 0;
    servoUL = 270;

    LoadDefArrays();

    setXSlider();
    break;


  case 2:  // PWM mode
    servoLL = 500;
    servoUL = 2400;

    LoadDefArrays();

    setXSlider();
    break;
    
  case 3:  // LX-16A mode
    servoLL = -1000;
    servoUL = 1000;
    msTimer = 0;  // clear timer
    msRun = false;
    
    LoadDefArrays();

    setXSlider();
    break;  
  }

  drawFlag = 1;
}


public void setSliderX() {

  // Must match the right end used in setXSlider so both functions place the grip alike.
  int zX0 = JoyX0;
  int zX1 = 655;
  int zSV = 0;

  // During setup Loaded is still false, so slider positions are computed even before a port is
  // open.
  if ((comFlag < 1) && (Loaded)) {

    return;  // escape if not Connected

  }

  if ((AppMode == 3) && (servoTgt == 0)) {

    return;

  }

  // Set X scaling using servo limit values
  
  zSV = servoVal[servoTgt];
  
  if (Dither) {
  
  zSV += DitherOffset;
  zSV = max(zSV, servoVLL[servoTgt]);
  zSV = min(zSV, servoVUL[servoTgt]);
  
  }
  
  // Same mapping as setXSlider but for the selected channel only, and it includes the dither
  // offset clamped to the channel limits, so the grip follows the dither.
  JoyXval[servoTgt] = zX0 + (((zSV - servoVLL[servoTgt])*(zX1 - zX0))/(servoVUL[servoTgt] - servoVLL[servoTgt]));

  drawFlag = 1;
}


// ---------------------------------------------------------
// Set upper servo limit
// ---------------------------------------------------------

public void setUL() {

  if (comFlag < 1) {

    return;  // escape if not Connected

  }


  if ((AppMode == 3) && (servoTgt == 0)) {

    return;

  }

  LastVal = servoVUL[servoTgt];  // store last limit value

  if (mB == LEFT) {  // match limit to current servoVal

    // Left-click takes the current value as the upper limit but keeps it above the lower limit.
    // Right-click raises it to the mode maximum servoUL.
    servoVUL[servoTgt] = servoVal[servoTgt];

    // Check indices
    if (servoVUL[servoTgt] <= servoVLL[servoTgt]) {  // keep above lower limit

      servoVUL[servoTgt] = servoVUL[servoTgt] + 1;
    }
  } 
  else
  {  // right-click, move to servo limit

    servoVUL[servoTgt] = servoUL;

    // Keep the lower limit below it and the value within it, as in setULValDwn
    if (servoVUL[servoTgt] <= servoVLL[servoTgt]) {

      servoVLL[servoTgt] = servoVUL[servoTgt] - 1;
    }

    if (servoVal[servoTgt] > servoVUL[servoTgt]) {

      servoVal[servoTgt] = servoVUL[servoTgt];
    }
  }

  setXSlider();  // assign new xPos[] values in JoyXval[] array 

  drawFlag = 1;  // redraw


  msgTx = "SU" + str(servoVUL[servoTgt]) + ".";
  usbPortWrite(msgTx);  // update reference on Shield only

  if (LastVal != servoVUL[servoTgt]) {

    valueChanged();  // indicates servo value change 
  }
}  // end of setUL()


public void setULValDwn() {

  if (comFlag < 1) {

    return;  // escape if not Connected

  }

  if ((AppMode == 3) && (servoTgt == 0)) {

    return;

  }

  // Decrement limit
  if (servoVUL[servoTgt] > servoLL) {

    if (keySHIFT == true) {

      servoVUL[servoTgt] = servoVUL[servoTgt] - 5;
    } 
    else {

      servoVUL[servoTgt] = servoVUL[servoTgt] - 1;
    } 

    // Apply boundary limits
    if (servoVUL[servoTgt] < servoLL) {

      servoVUL[servoTgt] = servoLL;
    }

    // Check indices
    if (servoVUL[servoTgt] <= servoVLL[servoTgt]) {

      servoVLL[servoTgt] = servoVUL[servoTgt] - 1;
    } 

    if (servoVal[servoTgt] > servoVUL[servoTgt]) {  // servo position off-screen

      servoVal[servoTgt] = servoVUL[servoTgt];  // servo moves to limit
    }


    setXSlider();  // update slider and formatted value
    
    drawFlag = 1;  // redraw values


    msgTx = "SU" + str(servoVUL[servoTgt]) + ".";
    usbPortWrite(msgTx);  // update reference on Shield only

    valueChanged();  // indicates servo value change 
  }
}  // end of setULValDwn()


public void setULValUp() {

  if (comFlag < 1) {

    return;  // escape if not Connected

  }

  if ((AppMode == 3) && (servoTgt == 0)) {

    return;

  }

  // Increment limit
  if (servoVUL[servoTgt] < servoUL) {

    if (keySHIFT == true) {

      servoVUL[servoTgt] = servoVUL[servoTgt] + 5;
    } 
    else {

      servoVUL[servoTgt] = servoVUL[servoTgt] + 1;
    } 

    // Apply boundary limits
    if (servoVUL[servoTgt] > servoUL) {

      servoVUL[servoTgt] = servoUL;
    }

    setXSlider();  // update slider and formatted value

    drawFlag = 1;  // redraw values


    msgTx = "SU" + str(servoVUL[servoTgt]) + ".";
    usbPortWrite(msgTx);  // update reference on Shield only

    valueChanged();  // indicates servo value change 
  }
}  // end of setULValUp()


public void setXSlider() {

  int zX0 = JoyX0;
  int zX1 = 655;
  int zS = 0;

  if ((comFlag < 1) && (Loaded)) {

    return;  // escape if not Connected

  }

  // Channel 0 is unused in LX-16A mode, so its slider is skipped there.
  if (AppMode == 3) {

    zS = 1;

  }

  // Set X scaling using servo limit values
  for (; zS < 16; zS++) {
  
  // Inverse of the drag mapping, but over 396 px (655 - 259). Example: value 1500 with 500..2400
  // gives 259 + (1000*396)/1900 = 259 + 208 = 467. The upper and lower limits must differ or this
  // divides by zero.
  JoyXval[zS] = zX0 + (((servoVal[zS] - servoVLL[zS])*(zX1 - zX0))/(servoVUL[zS] - servoVLL[zS]));

  }

  drawFlag = 1;
}


// ---------------------------------------------------------
// Set selected servo on/off
// ---------------------------------------------------------

public void toggleChEn() {

  if (comFlag < 1) {

    return;  // escape if not connected

  }

  // Channel 0 unused in LX-16A mode
  if ((AppMode == 3) && (servoTgt == 0)) {

    return;

  }

  Ch_En[servoTgt] = !Ch_En[servoTgt];  // toggle channel state

  // Send servo on/disable message

  if (AppMode > 0) {

    if (AppMode == 3) {

    // Each mode uses its own enable message: mode 3 sends a value of 0 to disable, mode 2 sends
    // "SD.", and mode 1 toggles the output disable with SO0/SO1.
    if (!Ch_En[servoTgt]) {

      msgTx = "LT" + str(servoTgt) + ".LV0.";

    } else {

      msgTx = "LT" + str(servoTgt) + "." + "LV" + str(servoVal[servoTgt]) + ".";
    }

      usbPortWrite(msgTx);
    
    }
    
   else if (AppMode == 2) {

    if (Ch_En[servoTgt]) {

      msgTx = "ST" + str(servoTgt) + ".SV" + str(servoVal[servoTgt]) + "." ;  // enable channel

    } 
    else {

      msgTx = "SD.";  // disable channel

    }

      usbPortWrite(msgTx);
    
    }

    else {   // update servo output Disable state

    if (Ch_En[servoTgt]) {

      msgTx = "SO0.";  // enable PWM

    } 
    else {

      msgTx = "SO1.";  // disable PWM

    }

      usbPortWrite(msgTx);

    }

  } 
  else { // send servo value

    sendServoVal();  // send Serial string

    // Ch_Cnt is recounted here only in mode 0, the only mode with dither.
    countChannels();

if ((Ch_Cnt < 1) && (Dither)) {
  
  turnDitherOFF();

} 

  }

  drawFlag = 1;  // redraw with new Ch_En

}  // end of toggleChEn()


public void toggleDither() {
  
   // Disabled for mode 1 to 3
  if (AppMode > 0) {

    return;  // escape unless mode 0

  } 

drawFlag = 1;  // update screen

// Dither cannot start without an enabled channel.
if (Ch_Cnt < 1) {

  turnDitherOFF();  // no channels enabled
  
  return; // escape
  
}

  if (Dither) {
  
    turnDitherOFF();
  
  }    
  
  else {
  
    Dither = true;
  
  }
  
  Help_Message();

}


public void toggleMode() {

  // Modes cycle 0, 1, 2, 3 and back to 0. Each change resets all channel values to defaults.
  AppMode++;
  if (AppMode > 3) {

    AppMode = 0;
  }

  setMode();



}  // end of toggleMode()


public void toggleMsTimer() {

  // While running, msTimer holds the start time. After stopping, it holds the elapsed
  // milliseconds.
  if (msRun) {  // time difference

    msRun = false;

    msTimer = millis() - msTimer;  // show time in milliseconds

  } 
  else
  {  // time running

    msRun = true;
    msTimer = millis();  // start time in milliseconds
  }

  DFU = true;  // flag drawflag update

}


public void toggleOE() {

  if (comFlag < 1) {

    return;  // escape if not connected

  }

  // Disabled for mode 1 to 3
  if (AppMode > 0) {

    return;  // escape unless mode 0

  }

  // servoOE 1 means OE high with outputs disabled, and 0 means OE low with outputs enabled.
  // Disabling also clears channels and dither.
  if (servoOE > 0) {

    servoOE = 0;  // enable PWM

    sendButton("SO0.");
  } 
  else {

    servoOE = 1;  // disable PWM

    sendButton("SO1.");  // update servo output Disable state

    ClearChEn();  // disables selected channels
    
    turnDitherOFF();  // disable dither mode
  }

  drawFlag = 1;

}


public void turnDitherOFF() {
  
  Dither = false;
  
  DitherPhase = 0;
  DitherOffset = 0;
 
  // Sends the value without offset so an enabled servo returns to its base position.
  appendOffset(); // remove any offset
  
  
}


// ---------------------------------------------------------
// Output part of the buffer to USB port
// ---------------------------------------------------------

public void usbPortOp() {

  usbLen = usbBuff.length();

  if (usbLen < 1) {

    return;
  }


  // Long buffers go out in 64-byte slices, one per transmit tick. Example: 150 bytes go as 64, 64
  // and 22 over three ticks.
  if (usbLen <= WiFiPW) {  // short buffer, send all

    usbPort.write(usbBuff);

    usbBuff = "";  // clear buffer

    usbLen = 0;

  } 
  else // long buffer, send first part
  {

    // Send part line if it is longer than WiFiPW
    usbPort.write(usbBuff.substring(0, WiFiPW));

    usbBuff = usbBuff.substring(WiFiPW, usbBuff.length());

    usbLen = usbBuff.length();

  }
}  // end of usbPortOp()


// ---------------------------------------------------------
// Write a message to the USB port
// ---------------------------------------------------------

public void usbPortWrite(String zmsg) {

  // Messages are only queued here. The draw loop sends them in slices.
  if (comFlag > 0) {

    usbBuff = usbBuff + zmsg;
  } 
  else
  {

    usbBuff = "";  // clear transmit buffer
  }
} // end of usbPortWrite()


// ---------------------------------------------------------
// Indicate changed servo value
// ---------------------------------------------------------

public void valueChanged() {

  if (comFlag < 1) {

    return;  // escape if not connected

  }

  // Only saved states change: green (1) becomes yellow (2), and blue (3) becomes magenta (4). Gray
  // and already modified lamps stay as they are.
  switch (memLamp[servoTgt]) {

  case 1:  // after changing preset
    memLamp[servoTgt] = 2;  // modified=yellow
    break;

  case 3:  // after changing preset
    memLamp[servoTgt] = 4;  // modified=magenta
    break;
  } // end of mem lamp selector

}  // end of valueChanged()


// ---------------------------------------------------------
// Context sensitive Help Messages
// ---------------------------------------------------------

public void Help_Message() {

  int zCh = 0;

  Help$ = "-";  // reset message

  // Monitor Freq and Dither row controls
  if ((mY >= 12) && (mY <= 37) && (AppMode == 0)) {

    // Decrement frequency section
    if ((mX > 454) && (mX < 469)) {

      Help$ = "Click to decrement PWM frequency.";
    }

    // Reset frequency section
    if ((mX > 469) && (mX < 511)) {

      Help$ = "PCA9685 PWM frequency (Hz).  Click to reset.";
    }

    // Increment frequency section
    if ((mX > 511) && (mX < 525)) {

      Help$ = "Click to increment PWM frequency.";
    }

   // Decrement dither offset section
    if ((mX > 552) && (mX < 567)) {

      Help$ = "Click to decrement dither offset.";
    }

   // Toggle dither offset section
    if ((mX > 567) && (mX < 610)) {

      Help$ = "Dither offset. ";
      if (Dither) {
        Help$ += "Click to DISABLE dither signal.";
      } 
      else
      {
        Help$ += "Click to ENABLE dither signal.";
      }
    }

   // Increment dither offset section
    if ((mX > 610) && (mX < 623)) {

      Help$ = "Click to increment dither offset.";
    }
  }

  // Monitor OE and Reset row controls
  if ((mY >= 8) && (mY <= 42)) {

    // Toggle PWM enable section
    if ((AppMode == 0) && (mX > 631) && (mX < 677)) {

      if (servoOE > 0) {

        Help$ = "PCA9685 OE = HIGH disabled. Click to enable.";
      } 
      else {

        Help$ = "PCA9685 OE = LOW enabled. Click to disable.";
      }
    }

    // Reset arduino section
    if ((mX > 701) && (mX < 772)) {

      Help$ = "Click to send RESET to Arduino.";
    }
  }

  // Monitor LL and UL row controls
  if ((mY >= 46) && (mY <= 658)) {

    // Same row mapping as mousePressed, so help matches the row that a click acts on.
    zCh = ((mY - 46) * 16) / 612;  // channel row

    if (zCh > 15) {  // could be 16

      zCh = 15;
    }

    if ((zCh > 0) || (AppMode < 3)) {  // channel 0 unused in LX-16A mode

      if (mX < 61) {  // Row enable/disable control

        Help$ = "Click to toggle channel " + str(zCh) + " enable.";
      }

      if ((mX >= 65) && (mX <= 132)) {  // Row value display

        Help$ = "Channel " + str(zCh) + " slider value.";
      }

      if ((mX > 139) && (mX < 155)) {  // Row LL decrement

        Help$ = "Click to reduce channel " + str(zCh) + " lower limit.";
      }      

      if ((mX > 207) && (mX < 223)) {  // Row LL increment

        Help$ = "Click to increase channel " + str(zCh) + " lower limit.";
      }

      if ((mX >= 226) && (mX < 243)) {  // Row reduce servo value

        Help$ = "Click to reduce channel " + str(zCh) + " value.";
      }      

      if ((mX > 672) && (mX <= 687)) {  // Row increase servo value

        Help$ = "Click to increase channel " + str(zCh) + " value.";
      }

      if ((mX >= 243) && (mX <= 672)) {  // servo slider bar

        Help$ = "Click and drag slider to adjust channel " + str(zCh) + " value.";
      }

      // Row UL decrement section
      if ((mX > 693) && (mX < 709)) {

        Help$ = "Click to reduce channel " + str(zCh) + " upper limit.";
      }      

      // Row UL increment section
      if ((mX > 761) && (mX < 777)) {

        Help$ = "Click to increase channel " + str(zCh) + " upper limit.";
      }      

      // Row LL adjust section
      if ((mX > 154) && (mX < 208)) {

        Help$ = "Channel " + str(zCh) + " lower limit. Click to set from slider.";
      }      

      // Row UL adjust section
      if ((mX > 708) && (mX < 762)) {

        Help$ = "Channel " + str(zCh) + " upper limit. Click to set from slider.";
      }      

      // Row Memory section
      if ((mX > 784) && (mX < 810) && (AppMode == 0)) {  // mem lamp

        Help$ = "Channel " + str(zCh) + " memory lamp. Click to recall. Hold to store.";
      }
    }
  }


  // Monitor COM and message row
  if ((mY >= 666) && (mY <= 691)) {  // COM, Receive and Transmit message row

    // COM port selection
    if ((mX >= 105) && (mX <= 180)) {  // COM port selection button

      if (comFlag < 1) {

        Help$ = "USB port is disconnected. Click-left to connect.";
      } 
      else
      {

        Help$ = "USB port is connected. Click-right to disconnect.";
      }
    }


    // Receive message section
    if ((mX >= 235) && (mX <= 439)) {  // receive message box

      Help$ = "Messages received from USB port.";
    }

    // Transmit message section
    if ((mX >= 494) && (mX <= 682)) {  // transmit message box

      Help$ = "Messages sent to the USB port.";
    }


    // Copy to clipboard section
    if ((mX >= 704) && (mX <= 773) && (AppMode == 0)) {

      Help$ = "Click to copy stored values to clipboard.";
    }  // end of copy


    // Timer section
    if ((mX >= 696) && (mX <= 779) && (AppMode == 3)) {

      if (msRun) { // running

        Help$ = "Click to Stop millisecond timer.";
      }
      else if (msTimer == 0) {  // empty timer

        Help$ = "Click to Start millisecond timer.";
      }
      else {  // finished and stopped

        // Treats the elapsed time as one revolution: 60000 / ms. Example: 1200 ms gives 50.00 rpm.
        Help$ = str(msTimer) + "ms = "+ nf(60000.0F / msTimer, 0, 2) + "rpm. Click to restart timer.";
      }
    }
  }



  // Monitor bottom row
  if ((mY >= 696) && (mY <= 722)) {

    // Help text area
    if ((mX >= 105) && (mX <= 705)) {

      Help$ = "Hello";
    }

    // Info label section
    if ((mX >= 710) && (mX <= 806)) {  // info label button
      
      Help$ = "Author: Example Maker" + "     Released: "+ Released$;
    }
  }


  // Mode button
  if ((mX >= 12) && (mX <= 51) && (mY >= 683) && (mY <= 722)) {

    Help$ = "Click to change App mode.";
  }


  // Redraws only when the help text changes, so mouse movement does not repaint every frame.
  if (!Help$.equals(HelpLast$)) {  // string mismatch

    HelpLast$ = Help$;

    drawFlag = 1;  // redraw help area
  }
}  // end of Help_Message()


public void settings() {  

 size(824, 732); 

}  


/**
 * Starts the sketch by its class name and appends any command-line arguments.
 */
static public void main(String[] passedArgs) {

  String[] appletArgs = new String[] { "Proc_16Ch_Controller_06" };

  if (passedArgs != null) {

    PApplet.main(concat(appletArgs, passedArgs));

  } 
  else {

    PApplet.main(appletArgs);
  }
}
}
