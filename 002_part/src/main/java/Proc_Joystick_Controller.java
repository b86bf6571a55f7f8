import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

public class Proc_Joystick_Controller extends PApplet
{
 Serial usbPort;
 boolean AutoTx        = true;
 int BB                = 255;
 int BG                = 255;
 int BR                = 255;               //Background RGB colour
 int Ch_Cnt            = 0;
 int comFlag           = 0;
 int comListLength         ;
 String comName        = "";
 int comPnt            = 0;
 String CR             = "\r\n";
 String data           = "";
 int drawFlag          = 1;
 String Help$          = "";    
 String HelpLast$      = "";
 PImage img;
 int index             = 0;                //Data Array index
 int interval          = 20;               //Main timer interval ms
 int JoyX0             = 237;              //Joystick X0
 int JoyX1             = 595;              //Joystick X1
 int keyDwn            = 0;
 boolean keySHIFT      = false;
 int LastVal;
 int LF                = 10;               //Line Feed Char Dec value
 int mDwn              = 0;
 int mB,mON,mX,mXD,mY;
 String msgCh          = "0";
 String msgCOM         = "None";
 String msgRx          = ".";              //Message received string
 String msgTx          = ".";              //Message transmitted string
 int mXL,mYL;
 int nextWiFims        = 0;
 int nextMillis        = 0;
 String Released$      = "27/01/2022";
 String Rx$            = "";               //Receive
 int servoLast         = 0;                //Remember last servo value
 int servoLL           = 0;                //Servo maximum Lower Limit
 int servoTgt          = 0;
 int servoUL           = 255;              //Servo maximum Upper Limit
 int sliderDwn         = 0;
 int TB                = 0;
 int TG                = 0;
 int TR                = 0;
 int TxAuto            = 0;
 int TxLamp            = 0;                //Tx Lamp on/off timer
 String usbBuff        = "";               //Tx serial buffer
 int usbLen            = 0;                //Tx buffer length
 String usbMsg         = "";
 int WiFiInt           = 90;               //Delay checking port ms
 int WiFiPW            = 64;               //Speed control serial writing in characters
   boolean[] Ch_En     = new boolean[2];   //Channel is sending data
   int[] JoyXval       = new int[2];       //Slider value
   int[] servoVal      = new int[2];       //Servo values       
   int[] servoVLL      = new int[2];       //Channel values Lower Limit
   int[] servoVUL      = new int[2];       //Channel values Upper Limit

public void setup()
{
 mON = 0;                                  //Mouse tracking Off
 // Defaults must be loaded before setXSlider, which divides by upper minus lower.
 LoadDefArrays();                          //default values
 // Starts with no channel enabled, so nothing is sent until one is clicked.
 ClearChEn();                              //clear all channel enables.
 img = loadImage("2-Channel Controller.png");
 textSize(15);
 getCOMPort();
 println("Ready!");
 setXSlider();
}

public void draw()
{
//drawFlag is set when the image need to be refreshed
 if(drawFlag > 0)
 {
  // A full repaint happens only when drawFlag is set, so the handlers must set it after changing
  // anything shown.
  background(img);
  drawServoVal();
  drawLLMsg();
  drawULMsg();
  drawJoyX();
  drawCOMMsg();
  drawRxMsg();
  drawTxMsg();
  // The lamp is drawn grey whenever auto Tx is off, and lit only while its timer runs.
  if(!AutoTx || TxLamp > 0)drawTxLamp();
  drawHelp();
  drawFlag = 0;
 }
 if(mON > 0)drawMouseXY();
//-----------------------------------------------------
 if(millis() >=nextWiFims)                 //nextWiFims defined in code
 {
  nextWiFims += WiFiInt;                   //data check interval with new next time
  // If the loop has fallen more than one interval behind, restart from now instead of firing
  // repeatedly to catch up.
  if(nextWiFims < millis())nextWiFims = millis() + WiFiInt;//restart interval with new next time
  if(comFlag > 0)usbPortOp();              //Process Tx buffer 'usbBuff'
     else usbBuff = "";                    //COM port is not available so flush Tx buffer
 }
//-----------------------------------------------------
 if(millis() >=nextMillis)                 //nextMillis defined in code
 {
  nextMillis += interval;                  //serial interval with new next time
  if(nextMillis < millis())nextMillis = millis() + interval;//restart interval with new next time
  TxAuto       ++;
  // One count per 20 ms tick, so auto Tx resends about every 51 ticks (about 1 s).
  if(TxAuto   > 50)                        //Auto Tx trigger cnt
  {
   TxAuto      = 0;
   if(AutoTx)sendServoVal();
  }
  if(TxLamp   > 0)                         //Tx LAMP ON
  {
   TxLamp     --;
   // While the lamp is lit, the auto count is held at zero, so the auto resend waits until at
   // least 1 s after the last port write.
   TxAuto      = 0;                        //Lamp On skip next Auto Tx
   drawFlag = 1;
  }
  if(mDwn > 0)                             //Mouse button press delay
  {
   mDwn--;
   if(mDwn < 1)
   {
    // The first repeat waits 25 ticks (500 ms) after the press, 50 ticks for a channel click.
    // Later repeats come every 5 ticks (100 ms).
    mDwn = 5;                              //Set delay between auto repeats
    mouseDown();
   }
  }
 }
}

//======================================= Main Keyboard =========================
public void keyPressed()
{
 keyDwn   = 1; 
 // While SHIFT is held, the arrow and limit buttons step by 10 instead of 1.
 if(keyCode == SHIFT)keySHIFT = true;
}
//-----------------------------------------------------
public void keyReleased()
{
 keyDwn   = 0; 
 keySHIFT = false;
}
//======================================= Main Mouse ============================
public void mouseDragged()                 //Mouse Drag function
{
 mX = mouseX;                              //get X value
 mY = mouseY;
 if(sliderDwn > 0)readXSlider(servoTgt);   //move slider
}
//-----------------------------------------------------
public void mouseDown()                    //Mouse button Auto repeat
{
 // Only the arrow and limit buttons auto-repeat. Dragging is handled by mouseDragged.
 if(sliderDwn == 1)return;                 //ignore - use readSlider
 if(mY < 51 || mY > 116)return;            //out of left/right zones
 if(mX >=206 && mX <=222)decXSlider();     //press <
 if(mX >=612 && mX <=627)incXSlider();     //press >
 if(mX >=127 && mX <=142)setLLValDwn();    //Lo value press
 if(mX >=190 && mX <=203)setLLValUp();     //Lo value press
 if(mX >=633 && mX <=645)setULValDwn();    //Hi value press
 if(mX >=694 && mX <=707)setULValUp();     //Hi value press
}
//-----------------------------------------------------
public void mouseMoved()                   //Mouse move function
{
 mX = mouseX;                              //get X value
 mY = mouseY;
 Help_Message();
 if(mON > 0)drawFlag = 1;
 if(mY < 51 || mY > 116)return;
 // Rows 51..83 give channel 0 and 84..116 give channel 1. For example, mY 84 gives 66/65 = 1, and
 // mY 116 gives 2, which the clamp below turns into 1. Outside the rows servoTgt keeps its last
 // value.
 servoTgt = (mY - 51) * 2 / 65;            //set servoTgt from Top or Bottom raws only
 if(servoTgt < 0)servoTgt = 0;
 if(servoTgt > 1)servoTgt = 1;
}
//-----------------------------------------------------
public void mousePressed()                 //Mouse button press
{
 mX            = mouseX;                   //get X value
 mY            = mouseY;
 mB            = mouseButton;
 mDwn          = 25;                       //Mouse button pause
 cursor(HAND);
 if(mX < 18 && mY < 18)                    //Top-Left activity - toggle mouse tracking
 {
  // Turning tracking off forces a full redraw to erase the crosshair.
  if(mON <1)mON = 1; else{mON = 0; drawFlag = 1;}
 }
 if(mX >=653 && mX <=683
 && mY >= 11 && mY <= 40)Reset();
 if(mY < 51 || mY > 116)
 {
 }else
 {
  if(mX <= 73)                             //Click on channel
  {
   toggleChEn();
   mDwn = 50;                              //Set delay to start repeat
  }
  if(mX >=127 && mX <=142)setLLValDwn();   //Lo value dwn
  if(mX >=190 && mX <=203)setLLValUp();    //Lo value up
  if(mX >=206 && mX <=222)decXSlider();    //press <
  if(mX >=612 && mX <=627)incXSlider();    //press >
  // The drag zone lies between the < button (206..222) and the > button (612..627).
  if(mX >=223 && mX <=611)                 //click and drag slider bar
  {
   sliderDwn = 1;
   // Grab offset: JoyXval = mX - mXD, so a click leaves the button where it is and only the drag
   // distance moves it. Clicking at 300 with the button at 416 stores -116.
   mXD       = mX - JoyXval[servoTgt];
   readXSlider(servoTgt);                  //Read slider bar                  
  }
  if(mX >=633 && mX <=645)setULValDwn();   //Hi value dwn
  if(mX >=694 && mX <=707)setULValUp();    //Hi value up
  if(mX >=143 && mX <=189)setLL();         //Lo click
  if(mX >=646 && mX <=693)setUL();         //Hi click
 }
 if(mY >=130 && mY <=153)                  //Rx#, Tx# Lamps click
 {
  if(mX >=96 && mX <=163)                  //USB port
  {
   if(mouseButton == LEFT)getCOMPort();
     else 
     if(mouseButton == RIGHT)closeCOMPort();
  }
  if(mX >=632 && mX <=645)                 //Toggle auto Tx
  {
   AutoTx = !AutoTx;
   Help_Message();
   drawFlag = 1;
  }
 }
}
//-----------------------------------------------------
public void mouseReleased()                //Mouse button released
{
 mX = mouseX;                              //get X value
 mY = mouseY;
 cursor(ARROW);  
 mDwn          = 0;                        //Mouse button pause
 sliderDwn     = 0;
}

//======================================= Other routines ========================
public void serialEvent(Serial usbPort)
{
 // Holds back the next Tx write until 10 ms after incoming data.
 nextWiFims = millis() + 10;               //Set data check time
 Rx$   = usbPort.readString();
 print(Rx$);                               //Debugging purpose
 data += Rx$;                              //Get string 
 int RxLF  = data.indexOf(LF);
 if(RxLF >= 0)                             //Complete line received
 {           
  // Text is collected until a line feed arrives. Lines starting with '#', or with R or U as the
  // second character, are not shown. Any other line is shown, cut to 20 characters.
  if(data.indexOf("#") == 0)               //command received include #
  {
    data = trim(data);
    if(data.indexOf("F")  == 1)             //Command # = F
    {
    }else
    if(data.indexOf("L")  == 1)             //Command # = L
    {
    }else
    {
    }
  }else
  if(data.indexOf("R")  == 1)              //if R found in 1 position then
  {
  }else
  if(data.indexOf("U") == 1)               //if U found in 1 position then
  {
  }else                                    // Not # or R or U
  {
    msgRx = data;
    if(data.length() > 20)msgRx = data.substring(0,20);
  }
  // Cleared after every complete line, including the '#', R and U lines.
  data = "";
  drawFlag = 1;
 }
}
//-----------------------------------------------------
public void drawCOMMsg()                   //COM port name
{
 // Red only when no port is open. TR is reset to 0 afterwards, so later fields are not red.
 if(comFlag < 1)TR  = 255;
 drawTxtCtrField(msgCOM, 130,136);
 TR  = 0;
}
//-----------------------------------------------------
public void drawHelp()                     //Help message
{
 TR  = 000;
 TG  = 000;
 TB  = 255;
 drawTxtCtrField(Help$, 357,163);
}
//-----------------------------------------------------
public void drawJoyX()                     //Draw slider bars
{
 if(comFlag < 1)return;
 int zXw      = 16;                        //Width of Button X pixels
 stroke(0,0,0);
 strokeWeight(2);
 if(Ch_En[0])fill(255,100,100);
    else     fill(255,255,255);
 // The button is 32 pixels wide, centred on JoyXval. Its rows at y 51 and 86 match the row split
 // in mouseMoved.
 rect(JoyXval[0]-zXw, 51, zXw+zXw, 31);
 if(Ch_En[1])fill(255,100,100);
    else     fill(255,255,255);
 rect(JoyXval[1]-zXw, 86, zXw+zXw, 31);
}
//-----------------------------------------------------
public void drawLLMsg()                    //Draw lower limit
{
 if(comFlag < 1)return;
 int zX       = 166;
 drawTxtCtrField(str(servoVLL[0]),zX, 60);
 drawTxtCtrField(str(servoVLL[1]),zX, 94);
}
//-----------------------------------------------------
public void drawMouseXY()
{
 // Redraws only when the mouse has moved. Otherwise the crosshair would be redrawn every frame on
 // the same spot.
 if(mX == mXL && mY == mYL)return;
 stroke(255,0,0,128);
 strokeWeight(1);
 line(0, mY, 719, mY);
 line(mX, 0, mX, 199);
 int zX; 
 // Past the middle of the 720x200 window, the label box flips left or up so it stays on screen.
 if(mX > 360)zX = mX - 70;
 else        zX = mX + 6;
 int zY; 
 if(mY > 100)zY = mY - 38;
 else        zY = mY + 8;
 stroke(0,0,0);
 fill(255,255,255);
 rect(zX, zY, 64, 30);
 fill(0,0,0);
 text("X="+mX, zX + 4,zY+14);
 text("Y="+mY, zX + 4,zY+28);
 mXL = mX;
 mYL = mY;
}
//-----------------------------------------------------
public void drawRxMsg()
{
 drawTxtField(msgRx,216,136);
}
//-----------------------------------------------------
public void drawServoVal()                 //Current setting
{
 if(comFlag < 1)return;
 int zX       = 90;
 drawTxtCtrField(str(servoVal[0]), zX, 60);
 drawTxtCtrField(str(servoVal[1]), zX, 94);
}
//-----------------------------------------------------
public void drawTxtCtrField(String zM, int zX,int zY)
{
 // Centres the text on zX. A 30-pixel-wide text at 166 starts at 151.
 zX -= (int)(textWidth(zM)/2.00);
 noStroke();
 fill(BR,BG,BB);
 // Fills the background colour behind the text, so the new text covers the old without a full
 // repaint.
 rect(zX, zY, textWidth(zM), 15);
 fill(TR,TG,TB);
 text(zM, zX, zY + 12);
}
//-----------------------------------------------------
public void drawTxLamp()
{
 stroke(0,0,0);
 strokeWeight(1);
 if(AutoTx)fill(255,100,100);
    else   fill(96,96,96);
 rect(632, 130,13,23);
}
//-----------------------------------------------------
public void drawTxMsg()
{
 drawTxtField(msgTx,454,136);
}
//-----------------------------------------------------
public void drawTxtField(String zM, int zX,int zY)
{
 noStroke();
 fill(TR,TG,TB);
 text(zM, zX + 4, zY + 12);
}
//-----------------------------------------------------
public void drawULMsg()                   //Draw upper limit
{
 if(comFlag < 1)return;
 int zX       = 670;
 drawTxtCtrField(str(servoVUL[0]),zX, 60);
 drawTxtCtrField(str(servoVUL[1]),zX, 94);
}
//=====================================================================================Routines
public void centreJoyX()                   //Centre Joystick
{
  // Midpoint of the limits. 0..255 gives 127.
  servoVal[servoTgt] = servoVLL[servoTgt] + (servoVUL[servoTgt] -servoVLL[servoTgt]) / 2;
  setSliderX();
  drawFlag = 1;
}
//-----------------------------------------------------
public void centreServo()
{
  centreJoyX();
  servoLast = servoVal[servoTgt];
  sendServoVal();
}
//-----------------------------------------------------
public void ClearChEn()                   //Clear all Channels 
{
  for(int zC = 0; zC < 2; zC++){Ch_En[zC] = false;}
  Ch_Cnt = 0;
}
//-----------------------------------------------------
public void closeCOMPort()
{
 if(comFlag > 0)
 {
  usbPort.clear();
  usbPort.stop();
  comFlag = 0;
  msgCOM  = "----";
  drawFlag = 1;
  msgTx    = "COM Port Closed";
  println(msgTx);
  // Channels are disabled so that reopening a port sends nothing until a channel is enabled again.
  ClearChEn();
 }
}
//-----------------------------------------------------
public void countChannels()              //How many channels are in use
{
 Ch_Cnt = 0;
 for(int zC = 0; zC < 2; zC++)
 {
  if(Ch_En[zC])Ch_Cnt++;
 }
}
//-----------------------------------------------------
public void decXSlider()                 //Slider <
{
 if(comFlag < 1)return;
 if(servoVal[servoTgt] > servoVLL[servoTgt])
 {
  servoLast = servoVal[servoTgt];
  if(keySHIFT)servoVal[servoTgt] -= 10;
    else      servoVal[servoTgt] --;
  // A SHIFT step of 10 may pass the lower limit, so the value is clamped back to it. From 5 with
  // limit 0, the result is 0.
  if(servoVal[servoTgt] < servoVLL[servoTgt])servoVal[servoTgt] = servoVLL[servoTgt];
  setXSlider();
  sendServoVal();
 }
}
//-----------------------------------------------------
@Override
public void exit()                       //Request to EXIT
{
 // Queues the exit command in the Tx buffer and writes it at once, since the 90 ms check in draw
 // does not run again before the sketch stops.
 usbPortWrite("XX.");                    //Send exit command
 usbPortOp();                            //Write Tx buffer to COM port
 delay(20);
 super.exit();
}
//-----------------------------------------------------
public void getCOMPort()                 //Open USB port
{
 if(comFlag  > 0)                        //Already open
  {
  closeCOMPort();
  // The current port is closed first, and there is a short pause before the next one is opened.
  delay(100);
 }
 comListLength = Serial.list().length;   //How many?
 if(comListLength > 0)                   //At least 1 available
 {
  // Each call moves to the next port in the list and wraps at the end. comPnt starts at 0, so with
  // three ports the first call opens index 1, then 2, then 0.
  comPnt++;                              //Next in list
  if(comPnt >= comListLength)            //End of List
  {
   comPnt = 0;
  }
  comName  = Serial.list()[comPnt];      //Get name
  println(comName); 
  try
  {
    usbPort = new Serial(this, comName, 115200);
    comFlag = 1;
    msgCOM  = comName;
    msgTx    = "USB Connected";
    println(msgTx);
  }
  catch (Exception e)
  {
   // With comFlag at 0, every control guarded by comFlag is ignored until a port opens.
   comFlag = 0;
   msgCOM  = "-Error-";
  } 
 }else                                    //COM port was not available
 {
  comFlag = 0;
  msgCOM  = "- NA -";
 }
 drawFlag = 1;
}
//-----------------------------------------------------
public void incXSlider()                  //Slider >
{
 if(comFlag < 1)return;
 if(servoVal[servoTgt] < servoVUL[servoTgt])
 {
  servoLast = servoVal[servoTgt];
  if(keySHIFT)servoVal[servoTgt] += 10;
    else      servoVal[servoTgt] ++;
  // Same clamp at the upper limit.
  if(servoVal[servoTgt] > servoVUL[servoTgt])servoVal[servoTgt] = servoVUL[servoTgt];
  setXSlider();
  sendServoVal();
 }
}
//-----------------------------------------------------
public void LoadDefArrays()              //Load default array values
{
 for(int zS = 0; zS < 2; zS++)
 {
  servoVal[zS] = 0;
  servoVLL[zS] = 0;
  servoVUL[zS] = 255;
 }
}
//-----------------------------------------------------
public void readXSlider(int zS)
{
 if(comFlag < 1)return;
 servoLast     = servoVal[zS];             //Remember last value
 JoyXval[zS]   = mX - mXD;
 JoyXval[zS]   = max(JoyXval[zS], JoyX0);  //Limit to Lefthand side
 JoyXval[zS]   = min(JoyXval[zS], JoyX1);  //Limit to RighttHand side
 // Maps slider pixels 237..595 (span 358) onto the channel's lower..upper limits. With limits
 // 0..255 and the button at 416, (179*255)/358 gives 127. Integer division rounds down.
 servoVal[zS]  = servoVLL[zS] + ((JoyXval[zS]-JoyX0)
                  *(servoVUL[servoTgt]-servoVLL[servoTgt]))
                  /(JoyX1-JoyX0);
 servoVal[zS] = max(servoVal[zS],servoVLL[zS]);
 servoVal[zS] = min(servoVal[zS],servoVUL[zS]);
 // Sends only when the mapped value changes. Several pixels map to one value.
 if(servoLast != servoVal[zS])sendServoVal();
}
//-----------------------------------------------------
public void Reset()                      //Reset Servo values
{
 LoadDefArrays();                        //Default values
 ClearChEn();                            //Clear channel enables
 setXSlider();
 drawFlag = 1;
}
//-----------------------------------------------------
public void sendButton(String zS)        //send button message
{
 if(comFlag < 1)return;
 msgTx = zS;
 usbPortWrite(msgTx);
 drawFlag = 1;
}
//-----------------------------------------------------
public void sendServoVal()               //send servo values
{
 servoLast     = servoVal[servoTgt];     //Remember last value
 msgTx         = "";
 // Only enabled channels are sent, each as a tag, the value and a '.'. With both enabled at 127
 // and 40 this gives "JX127.JY40.". Nothing is queued when no channel is enabled.
 if(Ch_En[0])msgTx += "JX" + str(servoVal[0]) + "." ;
 if(Ch_En[1])msgTx += "JY" + str(servoVal[1]) + "." ;
 if(Ch_En[0]
 || Ch_En[1])usbPortWrite(msgTx);
 drawFlag = 1;
}
//-----------------------------------------------------
public void SetChEn()                    //Set Channel Enables
{
 if(comFlag < 1)return;
 sendServoVal();
 countChannels();
}
//-----------------------------------------------------
public void setLL()                      //Set Lowe limit value
{
 if(comFlag < 1)return;
 LastVal = servoVLL[servoTgt];
 if(mB == LEFT)                          //Move left button Set Lower Limit From position
 {
  servoVLL[servoTgt] = servoVal[servoTgt];
  // Keeps the lower limit at least one below the upper limit, so the slider mapping never divides
  // by zero.
  if(servoVLL[servoTgt] >= servoVUL[servoTgt]) servoVLL[servoTgt]--;
 }else
 {
  // Buttons other than left reset the lower limit to servoLL.
  servoVLL[servoTgt] = servoLL;
 }
 setXSlider();
 sendServoVal();
}
//-----------------------------------------------------
public void setLLValDwn()                //Set from right button
{
 if(comFlag < 1)return;
 if(servoVLL[servoTgt] > servoLL)
 {
  if(keySHIFT)servoVLL[servoTgt] -= 10;
    else      servoVLL[servoTgt]--;
  if(servoVLL[servoTgt] < servoLL)servoVLL[servoTgt] = servoLL;
  setXSlider();
  sendServoVal();
 } 
}
//-----------------------------------------------------
public void setLLValUp()                 //Set from left button
{
 if(comFlag < 1)return;
 if(servoVLL[servoTgt] < servoUL)
 {
  if(keySHIFT)servoVLL[servoTgt] += 10;
    else      servoVLL[servoTgt] ++;
  if(servoVLL[servoTgt] > 9999)servoVLL[servoTgt] = 9999;
  // Raising the lower limit to the upper pushes the upper limit to lower + 1. The value is then
  // pulled up into the new range.
  if(servoVLL[servoTgt] >= servoVUL[servoTgt]) servoVUL[servoTgt] = servoVLL[servoTgt] + 1;
  if(servoVal[servoTgt] < servoVLL[servoTgt]) servoVal[servoTgt]  = servoVLL[servoTgt];
  setXSlider();
  sendServoVal();
 } 
}
//-----------------------------------------------------
public void setSliderX()                   //Set the slider position
{
 if(comFlag < 1)return;
 int zX0 = 259;
 int zX1 = 655;
 int zSV = servoVal[servoTgt];
 JoyXval[servoTgt] = zX0 + ((zSV-servoVLL[servoTgt])*(zX1-zX0))/(servoVUL[servoTgt]-servoVLL[servoTgt]);
 drawFlag = 1;
}
//-----------------------------------------------------
public void setUL()                      //Set Upper limit value
{
 if(comFlag < 1)return;
 LastVal = servoVUL[servoTgt];
 if(mB == LEFT)                          //Move left button Set Upper Limit From position
 {
  servoVUL[servoTgt] = servoVal[servoTgt];
  if(servoVUL[servoTgt] <= servoVLL[servoTgt]) servoVUL[servoTgt] = servoVLL[servoTgt]+1;
 }else
 {
  // Buttons other than left reset the upper limit to servoUL. The lower limit is kept below it and
  // the value within it, as in setULValDwn.
  servoVUL[servoTgt] = servoUL;
  if(servoVUL[servoTgt] <= servoVLL[servoTgt]) servoVLL[servoTgt]  = servoVUL[servoTgt] - 1;
  if(servoVal[servoTgt] > servoVUL[servoTgt]) servoVal[servoTgt]  = servoVUL[servoTgt];
 }
 setXSlider();
 sendServoVal();
}
//-----------------------------------------------------
public void setULValDwn()                //Set Upper limit right button
{
 if(comFlag < 1)return;
 if(servoVUL[servoTgt] > 1)
 {
  if(keySHIFT)servoVUL[servoTgt] -= 10;
    else      servoVUL[servoTgt] --;
  if(servoVUL[servoTgt] < 1)servoVUL[servoTgt]  = 1;//must be >0
  // Keeps the lower limit below the upper limit, for the same reason as in setLL.
  if(servoVUL[servoTgt] <= servoVLL[servoTgt]) servoVLL[servoTgt]  = servoVUL[servoTgt] - 1;
  if(servoVal[servoTgt] > servoVUL[servoTgt]) servoVal[servoTgt]  = servoVUL[servoTgt];
  setXSlider();
  sendServoVal();
 } 
}
//-----------------------------------------------------
public void setULValUp()                //Set Upper limit left button
{
 if(comFlag < 1)return;
 final int zUL  = 9999;
 if(servoVUL[servoTgt] < zUL)
 {
  if(keySHIFT)servoVUL[servoTgt] += 10;
    else      servoVUL[servoTgt] ++;
  if(servoVUL[servoTgt] > zUL)servoVUL[servoTgt] = zUL;
   setXSlider();
   sendServoVal();
 } 
}
//-----------------------------------------------------
public void setXSlider()
{
  for(int zS = 0; zS < 2; zS++)
  {
   // Inverse of the mapping in readXSlider. The divisor needs upper > lower for every channel.
   // Value 127 with limits 0..255 gives 237 + 45466/255 = 415, so a round trip can shift the
   // button by a pixel.
   JoyXval[zS] = JoyX0 + ((servoVal[zS]-servoVLL[zS])*(JoyX1-JoyX0))/(servoVUL[zS]-servoVLL[zS]);
  }
  drawFlag = 1;
}
//-----------------------------------------------------
public void toggleChEn()                 //Toggle Channel Enables
{
 if(comFlag < 1)return;
 Ch_En[servoTgt] = !Ch_En[servoTgt];
 sendServoVal();
 countChannels();
 drawFlag = 1;
}
//-----------------------------------------------------
public void usbPortOp()                    //Write Tx data to COM port
{
 usbLen  = usbBuff.length();              //How many characters
 if(usbLen < 1)return;                    //All Sent so return
 if(usbLen <= WiFiPW)                     //Remaining buffer not too long 
 {
  usbPort.write(usbBuff);
  usbBuff = "";                           //Reset buffer
  usbLen  = 0;                            //Reset length
 }else
 {
  // Writes at most WiFiPW (64) characters per 90 ms check. A 150-character message goes out as 64,
  // 64 and 22 over three checks.
  usbPort.write(usbBuff.substring(0,WiFiPW));
  usbBuff = usbBuff.substring(WiFiPW,usbBuff.length());
  usbLen  = usbBuff.length();
 }
 // 6 ticks of 20 ms keep the lamp lit for about 120 ms.
 TxLamp = 6;                              //Set Lamp ON timer value
 drawFlag= 1;
}
//-----------------------------------------------------
public void usbPortWrite(String zmsg)        //Put mesage in Tx buffer
{
 if(comFlag > 0)
 {
  // Replaces the buffer rather than appending, so any unsent remainder of the previous message is
  // dropped.
  usbBuff = zmsg;
 }else usbBuff = "";                   //Clear Tx buffer
}
//-----------------------------------------------------
public void Help_Message()                //Mouse Screen Help
{
 // Later tests override earlier ones where zones overlap.
 Help$  = "-";
 if(mX   >= 653   && mX   <= 683                  //Test if mouse hover over RESET
 && mY   >=  11   && mY   <=  40)Help$ = "Click to RESET to default values";
 int zCh = servoTgt;
 if(mY   >=  50   && mY   <=  117)         //Mouse in slider rows
 {
  if(mX   <  55)Help$ = "Click to toggle channel " + str(zCh) + " Tx enable.";
   if(mX >= 59 && mX        <= 121)Help$ = "Channel "+ str(zCh) + " slider value.";
   if(mX >=127 && mX   <= 142)Help$ = "Click to reduce channel " + str(zCh) + " lower limit.";
   if(mX >=190 && mX   <= 203)Help$ = "Click to increase channel " + str(zCh) + " lower limit.";
   if(mX >=206 && mX   <= 222)Help$ = "Click to reduce channel " + str(zCh) + " value.";
   if(mX >=612 && mX   <= 627)Help$ = "Click to increase channel " + str(zCh) + " value.";
   if(mX >=223 && mX   <= 611)Help$ = "Click and drag slider to adjust channel "+ str(zCh) + " value.";
   if(mX >=633 && mX   <= 645)Help$ = "Click to reduce channel " + str(zCh) + " upper limit.";
   if(mX >=694 && mX   <= 707)Help$ = "Click to increase channel " + str(zCh) + " upper limit.";
   if(mX >=143 && mX   <= 189)Help$ = "Channel "+ str(zCh) + " lower limit. Click to set from slider.";
   if(mX >=646 && mX   <= 693)Help$ = "Channel "+ str(zCh) + " upper limit. Click to set from slider.";
 }
 if(mY            >= 130  && mY   <=  153        ) //Tx/Rx
 {
   if(mX          >=  96  && mX   <=  163)
   {
    if(comFlag          < 1)Help$ = "USB port is disconnected. Click-left to connect.";
       else                 Help$ = "USB port is connected. Click-right to disconnect.";
   }
   if(mX          >= 213  && mX   <=  397)Help$ = "Messages received from USB port.";
   if(mX          >= 447  && mX   <=  617)Help$ = "Messages sent to the USB port.";
   if(mX          >= 633  && mX   <=  645){Help$ = "Tx lamp  flashes when sending data.";
                                   if(AutoTx)Help$+= " [Active]"; else Help$+= " [Off]";}
 }
 if(mX   >=  11   && mX   <=  47                  //Logo
 && mY   >= 145   && mY   <=  181)Help$ = "App written in Processing.   https://processing.org/";
 
 if(mX   >=  96   && mX   <=  838
 && mY   >= 158   && mY   <=  181)Help$ = "Hello";

 if(mX   >= 623   && mX   <= 709
 && mY   >= 174   && mY   <= 185 )Help$ = "Author: SampleMaker     Released: "+ Released$;
 // Repaints only when the help text changes, not on every mouse move.
 if(!Help$.equals(HelpLast$))
 {
  HelpLast$ = Help$;
  drawFlag  = 1;
 }
}
//-----------------------------------------------------
//============================================================================================
public void settings() {  size(720, 200); }
static public void main(String[] passedArgs) {String[] appletArgs = new String[] { "Proc_Joystick_Controller" };if (passedArgs != null) {PApplet.main(concat(appletArgs, passedArgs));} else {PApplet.main(appletArgs);}}
}
