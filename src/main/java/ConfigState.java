import javax.microedition.lcdui.Graphics;

public final class ConfigState extends Widget {
    /**
     * Field content in the byte form that BitmapFont encodes and decodes.
     */
    byte[] text;
    /**
     * The field waiting for text from THJava.showTextInput, set by handleClick; constructing any
     * field clears it.
     */
    static ConfigState activeField;
    /**
     * Selects the kind of field: 4 and 5 use the small font and boxed drawing, 5 masks its text, 3
     * (or lite mode) gets the plain white box, 0 starts from the page URL, and an empty 6 shows
     * the search engine title.
     */
    int mode;
    /**
     * When true, the boxed drawing fills with grey instead of white.
     */
    boolean selected = false;
    int variant = 0;
    private BitmapFont font = null;
    /**
     * While set, a click on a multiline or mode 4/5 field is consumed without opening another
     * input screen.
     */
    boolean pending;
    /**
     * Multiline fields draw several lines and, when taller than 18 pixels, scroll arrows; they
     * always edit through TextInputScreen.
     */
    boolean multiline = false;
    int maxLength; // longest text the edit box takes; 0 = no limit of the field's own
    boolean secure; // the edit box shows the text read-only
    boolean embedded; // the field of an input box with its own button (opcode 74)
    
    public ConfigState(int x, int y, int w, int h, int mode, byte[] text, ErrorInfo owner, int variant) {
        type = 2;
        this.mode = mode;
        this.variant = variant;
        
        // Modes 4 and 5 keep the caller's height; others get the font height plus 6, e.g. a
        // 12-pixel font gives 18, leaving 3 pixels above and below the centred text.
        if (mode == 4 || mode == 5) {
            font = ScriptRunner.selectFont(0, false);
        }
        else {
            font = ScriptRunner.selectFont(2, false);
            h = 0 + font.getHeight() + 6;
        }
        
        setBounds(x, y, w, h);
        this.owner = owner;
        this.text = text;
        
        if (this.mode == 0) {
            if (ScriptRunner.currentPage != null && !THJava.liteMode) {
                this.text = BitmapFont.encode(ScriptRunner.currentPage.getUrl());
            }
            if (this.text == null || this.text.length <= 0) {
                this.text = BitmapFont.encode("www.");
            }
        }
        // A new field resets the static activeField so no earlier field receives later native
        // input.
        activeField = null;
        if (this.mode == 0) {
            this.text = ((ScriptRunner.currentPage.pageKind != 2) && !((ScriptRunner.currentPage.pageKind == 7) || (ScriptRunner.currentPage.pageKind == 8))) ? this.text : "www.".getBytes();
        }
    }

    final void paint() {
        Graphics graphics = ScriptRunner.graphics;
        int x = left - owner.getScrollX();
        int y = this.top - owner.getScrollY();
        // This saved clip is restored after the try block, so clipping for the text does not carry
        // over to later drawing.
        ScriptRunner.saveClip();
        int w = getWidth();
        int h = getHeight();
        int color = graphics.getColor();

        try {
            // set color to background color of text box
            if (this.selected) {
                graphics.setColor(0xC3C3C3);
            }
            else {
                graphics.setColor(0xFFFFFF);
            }
            
            // Multiline and mode 4/5 fields use the boxed look with the small font; all others go
            // to the framed one-line look below.
            if (this.multiline || mode == 4 || mode == 5) {
                BitmapFont smallFont = ScriptRunner.selectFont(0, false);
                
                CanvasView.fillArea(x, y, w, h, graphics);
                
                // Fields taller than 18 pixels get a bottom row and right column of 9-pixel arrow
                // buttons with tracks; the bottom track is w - 27 wide because it sits between the
                // button at x and the two buttons ending at x + w, and the right track is h - 27
                // tall for the same reason.
                if (multiline && h > 18) {
                    ScrollBar.drawArrowButton(graphics, x, y + h - 9, 0);
                    
                    graphics.setColor(0xEEEDE3);
                    CanvasView.fillArea(x + 9, y + h - 9, w - 27, 9, graphics);
                    
                    ScrollBar.drawArrowButton(graphics, x + w - 18, y + h - 9, 3);
                    ScrollBar.drawArrowButton(graphics, x + w - 9, y, 5);
                    
                    graphics.setColor(0xEEEDE3);
                    CanvasView.fillArea(x + w - 9, y + 9, 9, h - 27, graphics);
                    
                    ScrollBar.drawArrowButton(graphics, x + w - 9, y + h - 18, 6);
                }
                
                graphics.setColor(0x7F9DB9);
                graphics.drawRect(x, y, w - 1, h - 1);
                
                // text begin
                ScriptRunner.saveClip();
                if (multiline && h > 18) {
                    // Text is clipped away from the 9-pixel scroll bars so it never runs under
                    // them.
                    graphics.clipRect(x, y, w - 9, h - 9);
                }
                else {
                    graphics.clipRect(x, y, w, h);
                }
                
                graphics.setColor(0);
                
                if (multiline) {
                    int ls = 0;
                    int nl = 1;
                    
                    if (h > 18) {
                        // One line per 10 pixels of height, e.g. h = 45 shows 4 lines; shorter
                        // boxes show one.
                        nl = h / 10;
                    }
                    
                    for (int i = 0; i < nl; ++i) {
                        int p = ls;
                        
                        // Scans to the next newline or the end; e.g. "ab\ncd" gives segments 0..2
                        // and 3..5, and the following ++ls reaches 6, past length 5, ending the
                        // loop.
                        while(ls < text.length && text[ls] != '\n') {
                            ++ls;
                        }
                        
                        int len = ls - p;
                        smallFont.drawBytes(graphics, text, p, len, x + 3, y + 1 + (i * smallFont.getLineHeight()) + smallFont.baseline());
                        
                        ++ls;
                        
                        if (ls > text.length) {
                            break;
                        }
                    }
                }
                else if (mode == 4) {
                    smallFont.drawBytes(graphics, text, x + 2, y + 1 + smallFont.baseline());
                }
                else {
                    // Mode 5 shows one asterisk per decoded character, so the text itself is never
                    // drawn.
                    int len = BitmapFont.decode(text).length();
                    String str = "";
                    for (int i = 0; i < len; ++i) {
                        str += '*';
                    }
                    
                    smallFont.drawText(graphics, str, x + 2, y + 1 + smallFont.baseline());
                }
                // text end
            }
            else {
                graphics.setColor((mode == 3 || THJava.liteMode) ? 0xFFFFFF : 0xCCDDDD);

                // Mode 3 or lite mode gets a white box with shadow and black outline; other modes
                // a double black frame around a light yellow fill.
                if (mode == 3 || THJava.liteMode) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(x, y, w, h);
                
                    // shadow
                    Util.drawShadowBox(graphics, x, y, w, h);

                    // line
                    graphics.setColor(0);
                    graphics.drawRect(x, y, w, h);
                }
                else {
                    // frame
                    graphics.setColor(0);
                    graphics.drawRect(x - 2, y - 2, w + 4, h + 4);
                    graphics.drawRect(x, y, w, h);

                    // background
                    graphics.setColor(0xFFFFE0);
                    graphics.fillRect(x, y, w, h);
                }
                
                // Grey two-pixel bands fill the margin between the box and the outer frame on all
                // four sides.
                if (mode != 3 && !THJava.liteMode) {
                    graphics.setColor(0xC0C0C0);
                    graphics.fillRect(x - 2, y - 2, w + 4, 2);
                    graphics.fillRect(x - 2, y, 2, h);
                    graphics.fillRect(x - 2, y + h, w + 4, 2);
                    graphics.fillRect(x + w, y, 2, h);
                }

                // clip text
                graphics.clipRect(x, y, w, h);

                if (font != null) {
                    int fontHeight = font.getHeight();
                    // An empty mode-6 field shows the selected search engine's title in a grey tone
                    // as a placeholder instead of its own text.
                    if ((mode == 6) && ((text == null) || (text.length == 0)) &&
                            (Storage.selectedEngine != -1) && (Storage.searchEngines.size() > 0)) {
                        graphics.setColor(0xCCCCDD);
                        String title = ((Bookmark)Storage.searchEngines.elementAt(Storage.selectedEngine)).title;

                        font.drawText(graphics, title, x + 2, (y + ((h - fontHeight) >> 1)) + font.baseline());

                    }
                    else {
                        // Text is centred vertically; with h = fontHeight + 6 from the constructor
                        // its top sits 3 pixels below y.
                        font.drawBytes(graphics, text, x + 2, (y + ((h - fontHeight) >> 1)) + font.baseline());
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        // Exceptions from drawing are swallowed above, so the clip is always restored and the
        // focus frame still registered.
        ScriptRunner.restoreClip();
        
        // draw frame if the box got focus
        if ((THJava.canvas.layoutMode != 0) && CanvasView.hasFocus) {
            THJava.canvas.addFocusTarget(this, 0, null);
        }
        
        graphics.setColor(color);
        
        // After every field paint the page's session, if any, is painted again over it.
        if (ScriptRunner.currentPage.session != null) {
            ScriptRunner.currentPage.session.paint();
        }
    }
    
    final boolean handleClick(int x, int y) {
        if (contains(x, y)) {
            // Multiline fields, and mode 4/5 fields while InputState.active is 0, are edited in a
            // TextInputScreen; all others use the native input chosen by mode.
            if (this.multiline || (InputState.active == 0 && (this.mode == 4 || this.mode == 5))) {
                // A click while MenuState is busy is consumed but opens nothing.
                if (MenuState.busy) {
                    return true;
                }

                if (pending) {
                    return true;
                }
                
                (new TextInputScreen(this)).start();
            }
            else {
                // do not allow if session response is ready
                if (MenuState.busy) {
                    return true;
                }
                
                // The field is stored statically because showTextInput receives only the mode.
                activeField = this;
                BitmapFont.decode(text);
                THJava.showTextInput(mode);
            }
            

            // Any click inside the bounds is consumed, even when no editor opens.
            return true;
        }
        return false;
    }
    
    final void sendText(String text, boolean wait) {
        StringBuffer markup = new StringBuffer();

        // Returns the display to the canvas before the request is built and sent.
        CanvasView.show(THJava.canvas);
        
        // Appends this field's click tag, then the text tagged with its length in hex, e.g.
        // "hello" gives <tf,5,hello> and a 26-character text <tf,1a,...>; the length counts chars,
        // not bytes.
        markup.append(markup()).
               append("<tf,").
               append(Integer.toHexString(text.length())).
               append(",").
               append(text).
               append(">\r\n");
        
        if (wait) {
            // The EN tag repeats the centre and origin arithmetic of Widget.markup, lifting
            // originY by the bar height for frames with nonzero alignment.
            int originY = this.owner.originY - (this.owner.alignment == 0 ? 0 : FetchTask.barHeight);
            
            markup.append("<EN,").
                   append(((this.left + this.right) >> 1) - this.owner.originX).
                   append(",").
                   append(((this.top + this.bottom) >> 1) - FetchTask.barHeight - originY).
                   append(",").
                   append(this.owner.originX).
                   append(",").
                   append(originY).
                   append(",").
                   append(this.owner.label).
                   append(">\r\n");
        }
        
        // Sets the 2 bit of InputState.stateFlags before either send path.
        InputState.stateFlags |= 2;
        
        // A single-line mode 5 field is sent on its own thread as a MenuState request forced to
        // HTTPS, with notifyOnSuccess following wait; failures creating or starting it are
        // ignored.
        if (!this.multiline && this.mode == 5) {
            try {
                MenuState request = new MenuState(markup.toString());
                request.notifyOnSuccess = wait;
                request.forceHttps = true;
                (new Thread(request)).start();
            } catch (Exception e) {
                // ignore
            }
        }
        else {
            // Otherwise a waiting send goes through THJava.sendTagged and any other through
            // sendPlain.
            if (wait) {
                THJava.sendTagged(markup.toString());
            } else {
                THJava.sendPlain(markup.toString());
            }
        }
    }
    
    final void paintHint(Graphics graphics) {
        // Draws only for empty text; unlike paint it draws on the given graphics and also
        // subtracts the canvas scroll.
        if (this.text.length == 0) {
            CanvasView canvas = THJava.canvas;
            BitmapFont smallFont = ScriptRunner.selectFont(0, false);

            int x = left - owner.getScrollX() - canvas.scrollX;
            int y = top - owner.getScrollY() - canvas.scrollY;

            // In layout mode 2 the hint moves below the header and is clipped to the viewport;
            // otherwise it is clipped to the bar height from the screen top.
            if (canvas.layoutMode == 2) {
                y += canvas.headerTop + 1;

                graphics.setClip(x, canvas.headerTop + 1, this.getWidth(), canvas.viewportHeight);
            }
            else {
                graphics.setClip(x, 0, this.getWidth(), FetchTask.barHeight);
            }
            
            graphics.setColor(0xFFFFAA);
            graphics.fillRect(x + 1, y + 1, this.getWidth() - 2, this.getHeight() - 2);

            graphics.setColor(0xFF);
            // StringTable entry 212 is drawn in pure blue over a pale yellow fill inset one pixel
            // inside the field.
            StringTable.get(212).draw(graphics, x + 2, y + 1, smallFont, 0);
            
            // The clip is reset to the whole screen, not to whatever clip the caller had.
            graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        }
    }
}
