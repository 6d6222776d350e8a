import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A MIDP form the user fills in away from the canvas. Type 0 adds the user's details to an error
 * report, 1 names the page (THJava.appName), 2 shows the page's title and address, 6 and 8 send
 * a text message to a number (6 brings the number as data), and a server form (10 and up) shows
 * its text. OK and Back both return to the canvas.
 */
final class ActionRequest implements CommandListener {
    private int type;
    private byte[] data;
    private TextField[] fields = new TextField[0];

    ActionRequest(int type, byte[] data, Object ctx) {
        this.type = type;
        this.data = data;
    }

    final Displayable build() {
        boolean message = type == 6 || type == 8;
        // Type 0 takes title string 119, types 6 and 8 take 110, and every other type takes 57.
        Form form = new Form(StringTable.get(type == 0 ? 119 : message ? 110 : 57).toString());
        if (type == 0) {
            fields = new TextField[]{new TextField("NAME", "", 64, TextField.ANY),
                    new TextField("PHONENUMBER / EMAIL", "", 64, TextField.ANY),
                    new TextField("OTHERS", "", 512, TextField.ANY)};
        } else if (type == 1) {
            // The TextField constructor throws IllegalArgumentException when appName is longer
            // than 256 characters.
            fields = new TextField[]{new TextField(StringTable.get(61).toString(), THJava.appName == null ? "" : THJava.appName, 256, TextField.ANY)};
        } else if (type == 2) {
            if (ScriptRunner.currentPage != null) {
                form.append(ScriptRunner.currentPage.title + "\n" + ScriptRunner.currentPage.getUrl());
            }
        } else if (message) {
            // The number is read in the platform charset. It must fit in 32 characters and be
            // valid PHONENUMBER text, or the TextField constructor throws.
            fields = new TextField[]{new TextField("", data == null ? "" : new String(data), 32, TextField.PHONENUMBER)};
        } else if (data != null) {
            form.append(BitmapFont.decode(data));
        }
        // Types 2 and 10 and up leave fields empty, so their form gets only text and the two
        // commands.
        for (int i = 0; i < fields.length; i++) {
            form.append(fields[i]);
        }
        form.addCommand(THJava.cmdPrimary);
        form.addCommand(THJava.cmdBack);
        form.setCommandListener(this);
        return form;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == THJava.cmdPrimary) {
            if (type == 0) {
                // the same report as THJava.sendErrorReport, with the details filled in
                String url = ScriptRunner.currentPage != null ? ScriptRunner.currentPage.getUrl() : null;
                // A page address of one character or less counts as no address, and the last
                // requested URL is reported instead.
                if (url == null || url.length() <= 1) {
                    url = ScriptRunner.lastUrl;
                }
                DialogHelper.dismiss();
                // The fields are read by position: name, contact and others, in the order build
                // made them.
                THJava.sendTagged("<SE NAME: " + fields[0].getString() + "^PHONENUMBER / EMAIL:" + fields[1].getString()
                        + "^OTHERS:" + fields[2].getString() + "^ERRORTYPE:" + THJava.errorCode + "^PLATFORM NAME:" + Util.platform
                        + "^URL:" + url + "^SERVER:" + InputState.serverHost + ">\r\n");
            } else if (type == 1) {
                THJava.appName = fields[0].getString();
            } else if (type == 6 || type == 8) {
                try {
                    // A failed or refused SMS request is dropped, and the canvas comes back as for
                    // Back.
                    THJava.instance.platformRequest("sms:" + fields[0].getString());
                } catch (Exception e) {
                }
            }
        }
        // Both commands end here, so the form is never left on the display.
        CanvasView.show(THJava.canvas);
        THJava.refreshDisplay();
    }
}
