import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.image.ImageObserver;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;

// New message sub dialog

public final class ForumDialog extends Panel implements ImageObserver
{

 // Prepared graphics patterns
 public Color           colLine1   = new Color(0,0,0         ); // Shadow line 1
 public Color           colLine2   = new Color(0x7f,0x7f,0x7f); // Shadow line 2
 public Color           colLine3   = new Color(0xbf,0xbf,0xbf); // Shadow line 3
 public Color           colLine4   = new Color(0xdf,0xdf,0xdf); // Shadow line 4
 public Color           colLine5   = new Color(255,255,255   ); // Shadow line 5
 public Color           colDlgBg   = new Color(0xbf,0xbf,0xbf); // Dialog background
 public Color           colText    = new Color(0,0,0         ); // Standard text color
 public Color           colTextHead= new Color(255,255,255   ); // Dialog header text color
 public Color           colDlgHead = new Color(0,0,170       ); // Dialog header color

 // Variables/objects:
 private Image          imgOffScreen;                           // Offscreen image
 private Graphics       gOffScreen;                             // Offscreen DC
 private int            wOld;                                   // Shadow recalculation check
 private int            hOld;                                   // Shadow recalculation check

 private Forum          Applet;                                 // Parent object

 // Controls
 private Label          lTitle;                                 // Title label
 private Label          lName;                                  // Name label
 private Label          lEMail;                                 // EMail label
 private Label          lURL;                                   // Homepage label
 public  Label          lMessage;                               // Message type label
 public  Label          lError;                                 // Error label
 public  Label          lPwd;                                   // Password label

 public  TextField      tTitle;                                 // Title text
 public  TextField      tName;                                  // Name text
 public  TextField      tEMail;                                 // EMail text
 public  TextField      tURL;                                   // Location text
 public  TextField      tError;                                 // Error text
 public  TextField      tPwd;                                   // Password

 public  TextArea       tMessage;                               // Message text
 public  Choice         cMessage;                               // Message type
 public  Checkbox       cDelTree;                               // Delete thread too ?

 public  Button         bOk;                                    // Ok button
 private Button         bCancel;                                // Cancel button

 // Necessary dialog area
 private int            wDlg;                                   // Width of dialog
 private int            hDlg;                                   // Height of dialog

 // Message type
 public  String         strMsgType = "";                        // Message type string

 // Reference to parent item
 private ForumTreeItem  item;

 // Error/cancel/function flag
 public  boolean        fError;                                 // Transaction error ?
 /**
  * 1 and 2 post, 3 updates, 4 deletes, as used in storeMessage.
  */
 public  int            iFunction;                              // Dialog function
                   



/***
* Create dialog
***/

public ForumDialog(Forum applet, int wWidth, int hHeight)
{

 // Save Applet
 Applet = applet;

 // Save passed dimensions
 wDlg = wWidth;
 hDlg = hHeight;

 // Set error flag
 fError = false;

 // Create labels, text fields and buttons
 lTitle   = new Label("件　名"                 );
 lName    = new Label("送信者"                 );
 lEMail   = new Label("E-Mail"                 );
 lURL     = new Label("WebPage"                );
 lMessage = new Label("カテゴリ"               );
 lPwd     = new Label("パスワード\uff9e"       );
 lError   = new Label(""                       );
 tTitle   = new TextField(80);
 tName    = new TextField(80);
 tEMail   = new TextField(80);
 tURL     = new TextField(80);
 tPwd     = new TextField(20);
 tMessage = new TextArea();
 cMessage = new Choice();
 cDelTree = new Checkbox("");
 bOk      = new Button("Ok");
 bCancel  = new Button("キャンセル");

 // Set some attributes
 setLayout(null);
 cMessage.addItem(Applet.getParameter("QUESTION")   );
 cMessage.addItem(Applet.getParameter("ANSWER")     );
 cMessage.addItem(Applet.getParameter("INFORMATION"));
 cDelTree.setLabel("スレッドを消去");
 // The empty fourth entry is selected first, so no type counts as chosen until the user picks one.
 // Ok enabling depends on a non-empty selection.
 cMessage.addItem(""); cMessage.select(3);

 // Resize and reposition all controls
 lTitle.move(12,40);
 lTitle.resize(80,18); 
 lTitle.setFont(Applet.fontTree);
 lTitle.setBackground(colDlgBg);
 tTitle.move(100,38);
 // Text fields start at x=100 and end 16 px from the right edge.
 tTitle.resize(wDlg-100-16,22); 
 tTitle.setFont(Applet.fontTree);

 lName.move(12,68);
 lName.resize(80,18); 
 lName.setFont(Applet.fontMsg);
 lName.setBackground(colDlgBg);
 tName.move(100,66);
 tName.resize(wDlg-100-16,22); 
 tName.setFont(Applet.fontMsg);

 lEMail.move(12,96);
 lEMail.resize(80,18); 
 lEMail.setFont(Applet.fontMsg);
 lEMail.setBackground(colDlgBg);
 tEMail.move(100,94);
 tEMail.resize(wDlg-100-16,22); 
 tEMail.setFont(Applet.fontMsg);

 lURL.move(12,124);
 lURL.resize(80,18); 
 lURL.setFont(Applet.fontMsg);
 lURL.setBackground(colDlgBg);
 tURL.move(100,122);
 tURL.resize(wDlg-100-16,22); 
 tURL.setFont(Applet.fontMsg);

 lMessage.move(12,160);
 lMessage.resize(80,18);
 lMessage.setFont(Applet.fontMsg);
 lMessage.setBackground(colDlgBg);
 cMessage.move(120,158);
 cMessage.resize(100,22);
 cMessage.setFont(Applet.fontMsg);
 cMessage.setBackground(java.awt.Color.white);
 tMessage.move(12,186);
 // The message area ends 64 px above the bottom, leaving room for the button row at hDlg-56.
 tMessage.resize(wDlg-12-16,hDlg-186-64); 
 tMessage.setFont(Applet.fontMsg);

 cDelTree.move(12,158);
 cDelTree.resize(300,22); 
 cDelTree.setBackground(colDlgBg);
 cDelTree.setFont(Applet.fontMsg);

 bOk.move(12,hDlg-56);
 bOk.resize(80,24); 
 bOk.setFont(Applet.fontTree);
 // Ok starts disabled and is enabled only by the rules in handleEvent.
 bOk.enable(false);
 bCancel.move(112,hDlg-56);
 bCancel.resize(80,24);
 bCancel.setFont(Applet.fontTree);

 lPwd.move(242,hDlg-53);
 lPwd.resize(70,18); 
 lPwd.setFont(Applet.fontMsg);
 lPwd.setBackground(colDlgBg);
 tPwd.move(312,hDlg-55);
 tPwd.resize(140,22); 
 tPwd.setFont(Applet.fontMsg);
 
 lError.move(6,hDlg-22);
 // A zero-size label keeps the error hidden. showError and a failed Ok give it a visible size.
 lError.resize(0,0);
 lError.setAlignment(Label.CENTER);
 lError.setFont(Applet.fontTree);
 lError.setBackground(Color.red);
 lError.setForeground(Color.white);

 // Add all controls
 add(lTitle);
 add(lName);
 add(lEMail);
 add(lURL);
 add(tTitle);
 add(tName);
 add(tEMail);
 add(tURL);
 add(tMessage);
 add(bOk);
 add(bCancel);
 add(lError);

}



/***
* Draw dialog
***/

public void paint(Graphics g)
{
 int    h, w;

 // Get current size
 w = size().width;
 h = size().height;

 // Erase background
 g.setColor(colDlgBg);
 g.fillRect(0, 0, w, h);

 // Draw header
 g.setColor(colDlgHead);
 g.fillRect(6, 6, w-12, 20);  

 // Draw outer shadow
 g.setColor(colLine1);
 // Bevel: the bottom and right edges go from dark outside to light inside, and the top and left
 // from light to dark. This fills the 6 px frame that the header inset of 6 also respects.
 g.drawLine(0,h-1,w-1,h-1);
 g.drawLine(w-1,h-1,w-1,0);
 g.setColor(colLine2);
 g.drawLine(1,h-2,w-2,h-2);
 g.drawLine(w-2,h-2,w-2,1);
 g.setColor(colLine3);
 g.drawLine(2,h-3,w-3,h-3);
 g.drawLine(3,h-4,w-4,h-4);
 g.drawLine(w-3,h-3,w-3,2);
 g.drawLine(w-4,h-4,w-4,3);
 g.setColor(colLine5);
 g.drawLine(4,h-5,w-5,h-5);
 g.drawLine(w-5,h-5,w-5,4);
 g.setColor(colLine4);
 g.drawLine(5,h-6,w-6,h-6);
 g.drawLine(w-6,h-6,w-6,5);
 g.setColor(colLine4);
 g.drawLine(0,0,w-2,0);
 g.drawLine(0,0,0,h-2);
 g.setColor(colLine5);
 g.drawLine(1,1,w-3,1);
 g.drawLine(1,1,1,h-3);
 g.setColor(colLine3);
 g.drawLine(2,2,w-4,2);
 g.drawLine(3,3,w-5,3);
 g.drawLine(2,2,2,h-3);
 g.drawLine(3,3,3,h-4);
 g.setColor(colLine2);
 g.drawLine(4,4,w-6,4);
 g.drawLine(4,4,4,h-5);
 g.setColor(colLine1);
 g.drawLine(5,5,w-7,5);
 g.drawLine(5,5,5,h-6);

 // Draw heading
 g.setColor(colTextHead);
 g.setFont(Applet.fontTree);

 // Set proper title
 if (item == null)
  g.drawString("新しいスレッドを作成します",12,20);
 else
  g.drawString("選択メッセージに返信します",12,20);

 // Draw message type image
 if (iFunction < 4)
 {
  // Unknown or empty types fall back to the answer image, matching the default type code 1 in
  // storeMessage.
  if (strMsgType.equals(Applet.getParameter("QUESTION")))
   Applet.ForumDrawImage(g, Applet.imgQuestion, 100, 162, this);
  else if (strMsgType.equals(Applet.getParameter("ANSWER")))
   Applet.ForumDrawImage(g, Applet.imgAnswer, 100, 162, this);
  else if (strMsgType.equals(Applet.getParameter("INFORMATION")))
   Applet.ForumDrawImage(g, Applet.imgInfo, 100, 162, this);
  else
   Applet.ForumDrawImage(g, Applet.imgAnswer, 100, 162, this);
 }

  // End paint

}



/***
* Consume mouse exit event
***/

public boolean mouseExit(Event evt, int x, int y)
{

 // Returning true marks the event as handled, so it is not passed on to the parent container.
 return true;

 // End mouseExit
}



/***
* Remove error label
***/

public void hideError()
{

 // Just resize label
 lError.resize(0,0);
 return;

 // End hideError
}



/***
* Set parent tree item
***/

public void setParent(ForumTreeItem tree)
{

 // Save thread reference
 item = tree;
 return;

 // End setParent
}



/***
* Set message
***/

public void setMessage(String msg)
{

 // Just set message text
 tMessage.setText(msg);
 return;

 // End setMessage
}



/***
* Paint via offscreen buffer
***/

public void update(Graphics g)
{
 Dimension dim;                              // Current dimension

 // Get current dimension
 dim = size();

 // Recalculate shadow lines ?
 if (imgOffScreen == null || dim.width != wOld || dim.height != hOld)
 {

  // Create image and DC
  imgOffScreen = Applet.ForumCreateImage(dim.width,dim.height);
  gOffScreen = imgOffScreen.getGraphics();

  // Save current size
  hOld = dim.height;
  wOld = dim.width;

 }

 // Paint into offscreen buffer and refresh screen
 paint(gOffScreen);
 Applet.ForumDrawImage(g, imgOffScreen, 0, 0, this);

  // End update
}



/***
* Send POST message to CGI
***/

public String sendCommand(String strCmd)
{
 try
 {

  System.out.println("sendCommand");

  // Prepare return string
  String ret = "1";
  URL        url;                                       // URL object
  URLConnection cnct;

  // Create URL
  url = new URL(Applet.getCodeBase(), Applet.cginame);

  // Connect
  cnct = url.openConnection();
  // Caches are disabled so every command reaches the server.
  cnct.setUseCaches(false);

  // Prepare output data
  cnct.setDoOutput(true);
  PrintWriter     pw  = new PrintWriter(cnct.getOutputStream());
  pw.print(strCmd);
  // Closing the writer finishes the POST body before getInputStream is called to read the
  // response.
  pw.close();

  // Request data
  BufferedReader  br  = new BufferedReader(new InputStreamReader(cnct.getInputStream()));

  // Read return values
  String          inp;                                    // Input buffer

  // Read data
  while ((inp = br.readLine()) != null)
  {
   // Reply lines are echoed to stderr; the last one is returned as the acknowledge.
   System.err.println(inp);
   ret = inp;
  }

  // Close IO stream
  br.close();

  // Return acknowledge
  return ret;

  // Handle I/O exceptions
 }
 catch (IOException e)
 {
  System.out.println("ForumDialog:sendCommand" + e.toString());
  fError = true;
  lError.setText("communication error (" + e.toString() + ")");
  return "1";
 }
 catch (Exception e)
 {
  System.out.println(e.toString());
  fError = true;
  lError.setText("internal error (" + e.toString() + ")");
  return "1";
 }
  
  // End sendCommand
}



/***
* Consume mouse down event
***/

public boolean mouseDown(Event evt, int x, int y)
{

 return true;

 // End mouseDown
}



/***
* Consume mouse move event
***/

public boolean mouseMove(Event evt, int x, int y)
{

 return true;

 // End mouseMove
}



/***
* Store message
***/

private void storeMessage()
{
 try
 {

 // Prepare variables
 String         strAck = "1";      // Command acknowledge
 String         strDelTree=null;   // Delete thread too ?

 // Determine ID
 int  iID = -1;
 // The type code is ForumTree's: answer by default, QUESTION and INFORMATION by name.
 int  iType = ForumTree.TYPE_ANSWER;

 // iID stays -1 when no parent item is set, which is the new-thread case.
 if (item != null)
  iID = item.id;

 if (iFunction == 4 && cDelTree.getState())           // Delete complete tree
  strDelTree = "1";
 else
  strDelTree = "0";

 // Determine type
 if (strMsgType.equals(Applet.getParameter("QUESTION")))
  iType = ForumTree.TYPE_QUESTION;
 else if (strMsgType.equals(Applet.getParameter("INFORMATION")))
  iType = ForumTree.TYPE_INFO;

 // Get current time
 Date         dt = new Date();
 String       day;
 String       month;
 String       hours;
 String       minutes;
 String       strDate;
 String       strCmd;
 String       len;
 String       strMsg;
 String       strURL;
 // Date.getMonth is zero-based and getYear counts from 1900. Each part is zero-padded to two
 // digits, so minute 5 becomes "05".
 int          iMonth = dt.getMonth() + 1;
 if (dt.getDate() < 10) day = "0" + dt.getDate();
 else day = String.valueOf(dt.getDate());
 if (iMonth < 10) month = "0" + iMonth;
 else month = String.valueOf(iMonth);
 if (dt.getHours() < 10) hours = "0" + dt.getHours();
 else hours = String.valueOf(dt.getHours());
 if (dt.getMinutes() < 10) minutes = "0" + dt.getMinutes();
 else minutes = String.valueOf(dt.getMinutes());

 // Format is MM/DD/YYYY HH:MM.
 strDate = month + "/" + day + "/" + (dt.getYear() + 1900);
 strDate += " " + hours + ":" + minutes;
 strCmd = "";

 // Extend http in WWW adress
 strURL = tURL.getText();
 if (strURL.length() > 0)
 { int hIndex;
  if (strURL.length() < 8)
   strURL = "http://" + strURL;
  else
  {
   hIndex = strURL.toLowerCase().indexOf("http://");
   if (hIndex == -1)
    strURL = "http://" + strURL;
  }
 }

 // Switch on function
 switch(iFunction)
 {

  // Post message
  case 1:

  // Functions 1 and 2 both post a new message with PUTMSG.
  case 2:
   strCmd = "NAME=" + Applet.name + "&MAXENTRIES=" + Applet.maxentries + "&ACTION=PUTMSG&PARENT=" + iID + "&TYPE=" + iType + "&DATE=" + URLEncoder.encode(strDate)
          + "&TITLE=" + URLEncoder.encode(tTitle.getText()) + "&PERSON=" + URLEncoder.encode(tName.getText())
          + "&EMAIL=" + URLEncoder.encode(tEMail.getText()) + "&URL=" + URLEncoder.encode(strURL)
          + "&MSG=" + URLEncoder.encode(tMessage.getText());
   break;

  // Update
  case 3:
   strCmd = "NAME=" + Applet.name + "&MAXENTRIES=" + Applet.maxentries + "&ACTION=UPDATEMSG&PWD=" + URLEncoder.encode(tPwd.getText()) + "&ID=" + iID + "&TYPE=" + iType
          + "&TITLE=" + URLEncoder.encode(tTitle.getText()) + "&PERSON=" + URLEncoder.encode(tName.getText())
          + "&EMAIL=" + URLEncoder.encode(tEMail.getText()) + "&URL=" + URLEncoder.encode(strURL)
          + "&MSG=" + URLEncoder.encode(tMessage.getText());
   break;

  // Delete
  case 4:
   strCmd = "NAME=" + Applet.name + "&MAXENTRIES=" + Applet.maxentries + "&ACTION=DELETEMSG&PWD=" + URLEncoder.encode(tPwd.getText())
          + "&DELTREE=" + strDelTree + "&ID=" + iID;
   break;

 }

 // Append total command length (including the length field itself)
 len = Long.toString(strCmd.length() + 3 + Long.toString(strCmd.length() + 3, 10).length(), 10);
 strCmd += "&L=" + len;
 strAck = sendCommand(strCmd);
 System.out.println("SecondStage");
 // The message is URL-encoded once, before splitting, so each piece below is a slice of already
 // encoded text and is not encoded again.
 strMsg = URLEncoder.encode(tMessage.getText());
 // Second stage runs only without a transport error and when the acknowledge holds ",APPEND". The
 // text before that marker becomes the ID, and each field is sent in its own APPENDMSG request.
 int append = strAck.indexOf(",APPEND");
 if (!fError && append != -1)
 {
  strAck = strAck.substring(0,append);
  String S = "NAME=" + Applet.name
           + "&ACTION=APPENDMSG&ID=" + strAck
           + "&PERSON=" + URLEncoder.encode(tName.getText());
  sendCommand(S);
  S = "NAME=" + Applet.name
    + "&ACTION=APPENDMSG&ID=" + strAck
    + "&EMAIL=" + URLEncoder.encode(tEMail.getText());
  sendCommand(S);
  S = "NAME=" + Applet.name
    + "&ACTION=APPENDMSG&ID=" + strAck
    + "&URL=" + URLEncoder.encode(strURL);
  sendCommand(S);
  // Each loop pass sends one MSG piece. The last piece carries "&L=1", which marks the end of the
  // appended message.
  for (int i=0; i<strMsg.length(); i+=32)
  {
   if (i + 32 < strMsg.length())
    S = "NAME=" + Applet.name
      + "&ACTION=APPENDMSG&ID=" + strAck
      + "&MSG=" + strMsg.substring(i,i+32);
   else
    S = "NAME=" + Applet.name
      + "&ACTION=APPENDMSG&ID=" + strAck
      + "&MSG=" + strMsg.substring(i)
      + "&L=1";
   sendCommand(S);
  }
 }

 // No error returned ?
 if (!fError)
 {

  // Just update subtree
  if (iFunction < 3)
  {
   // Parse new entry and append
   // The fields are encoded as the server sends them, since parseLine decodes its line.
   strCmd = strAck + "|" + iID + "|" + iType + "|"
                    + URLEncoder.encode(tTitle.getText()) + "|" + URLEncoder.encode(tName.getText()) + "|"
                    + URLEncoder.encode(tEMail.getText()) + "|" + URLEncoder.encode(strURL) + "|"
                    + URLEncoder.encode(strDate) + "|" + strMsg;
   Applet.tree.parseLine(strCmd);
   Applet.tree.setItemTitles(Applet.TreeAnchor);
   Applet.tree.updateTree();
  }

  // Cleanup subtree
  else if (iFunction == 4)
  {
   // After a delete the selection is cleared.
   Applet.tree.itemSelected = null;
  }

  // Reload updated message
  if (iFunction == 3 && Applet.tree.itemSelected != null)
   Applet.tree.loadMessage(Applet.tree.itemSelected);
 }
}

// Handle errors
 catch (Exception e)
 {
  fError = true;
  lError.setText("general internal error");
 }
 // End storeMessage


}



/***
* Handle events
***/

public boolean handleEvent(Event evt)
{

 // Handle events
 switch(evt.id)
 {

  // ActionEvent: Enable/disable buttons
  case Event.KEY_PRESS:

  // KEY_PRESS falls through into ACTION_EVENT. Enter in a text field is handled like a
  // push of Ok, and only while Ok is enabled. Any button other than Cancel counts as Ok.
  case Event.ACTION_EVENT:                               // Handle action event
                                                         // in Ok-Button
   if (evt.target instanceof Button ||                   // Button pushed
       (evt.target instanceof TextField && evt.key == Event.ENTER && bOk.isEnabled()))
   {

    // Cancel ?
    if (evt.target == bCancel)
     Applet.removeDialog();

    // Ok pressed -> Update mainwindow
    else
    {
     // Clear the previous error and hide its label before sending. Ok stays disabled while the
     // blocking request runs.
     fError = false;
     lError.resize(0,0);
     bOk.disable();
     storeMessage();
     bOk.enable();
     System.out.println("Button");
     // The tree is reloaded whether or not the store failed. On failure the dialog stays open and
     // shows the error label.
     Applet.tree.reloadTree();

     // Remove dialog...
     if (fError)
      lError.resize(size().width-12,16);
     else Applet.removeDialog();
    }
   }

   // Enable/disable Ok-button and set message type image
   if (evt.target instanceof Choice)
   {
    // This check on a Choice change ignores the password, unlike the KEY_RELEASE rule below.
    if (tTitle.getText().length()   > 0 &&
        tMessage.getText().length() > 0 &&
        cMessage.getSelectedItem().length() > 0)
     bOk.enable(true);
    else bOk.enable(false);

    // Set message type image
    if (!cMessage.getSelectedItem().equals(strMsgType))
    {
     strMsgType = cMessage.getSelectedItem();
     repaint();
    }
   }
   break;

  // KeyEvent: Enable/disable buttons
  case Event.KEY_RELEASE:

   // Functions 3 and 4 need a password. Function 4 needs nothing else. Functions 1 to 3 also need
   // a title, a message and a non-empty type selection.
   if ((iFunction < 3 || tPwd.getText().length() > 0) &&
                  (iFunction == 4 || tTitle.getText().length() > 0)  &&
       (iFunction == 4 || tMessage.getText().length() > 0) &&
       (iFunction == 4 || cMessage.getSelectedItem().length() > 0))
     bOk.enable(true);
   else
     bOk.enable(false);
   break;


 }

 // Always return false
 return false;

 // End handleEvent
}



/***
* Show error label
***/

public void showError()
{

 // Just resize label
 lError.resize(size().width-12,16);
 return;

  // End showError
}


}
