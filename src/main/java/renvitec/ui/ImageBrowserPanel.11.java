package renvitec.ui;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import javax.swing.JPanel;

import cyrerex.RomexisLookAndFeel;
import sellemex.types.CDecodedImage;

/**
 * Swing panel that overlays status badges on image thumbnails; badge drawing can be switched off
 * via showPatches.
 */
public class ImageBrowserPanel extends JPanel {

    boolean showPatches = true;

    // Draws the small status badges (stack, archived, in study, diagnosis, sub-type marker)
    // stacked vertically in the top left corner of the given area.
    private void drawPatches(Rectangle rect, Graphics2D graphics2D, CDecodedImage cDecodedImage)
    {
        if ( !showPatches )
            return;

        // Vertical step between badges: 20 px circle plus 4 px gap, so a second badge starts at
        // rect.y + 26.
        int flowDraw = 24;
        int y = rect.y + 2;
        int x = rect.x + 2;

        // Stroke stays at 2 px after this method returns; callers drawing afterwards inherit it.
        graphics2D.setStroke(new BasicStroke(2f));

        if ( cDecodedImage.getShowStackFigure() )
        {
            graphics2D.setColor(new Color(128, 128, 128, 148));
            graphics2D.fillOval(x, y, 20, 20);
                            
            graphics2D.setColor(new Color(0, 0, 0, 148));
            graphics2D.drawOval(x, y, 20, 20);

            // draw stack figure
            graphics2D.drawLine(x + 5, y + 6, x + 5 + 10, y + 6);
            graphics2D.drawLine(x + 5, y + 6 + 4, x + 5 + 10, y + 6 + 4);
            graphics2D.drawLine(x + 5, y + 6 + 8, x + 5 + 10, y + 6 + 8);
            // Each badge advances y only when drawn, so present badges pack upward with no empty
            // slots.
            y += flowDraw;
        }

        // draw archived mark (circular shape)
        if ( cDecodedImage.isArchived() )
        {
            int drawSize = 20;
            graphics2D.setColor(new Color(128, 128, 128, 148));
            graphics2D.fillOval(x, y, drawSize, drawSize);
                            
            graphics2D.setColor(new Color(0, 0, 0, 148));
            graphics2D.drawOval(x, y, drawSize, drawSize);

            // Vertical sides of the cylinder shape, joining the top ellipse at y + 4 to the bottom
            // ellipse at y + 12.
            graphics2D.drawLine(x + 5, y + 8, x + 5, y + 5 + 7);
            graphics2D.drawLine(x + 5 + 10, y + 8, x + 5 + 10, y + 5 + 7);

            graphics2D.drawOval(x + 5, y + 4, 10, 4);
            graphics2D.drawOval(x + 5, y + 2 + 10, 10, 4);

            y += flowDraw;
        }

        // draw image is in study (rectangular shape)
        if ( cDecodedImage.getIsInStudy() )
        {
            int drawSize = 20;
            graphics2D.setColor(new Color(128, 128, 128, 148));
            graphics2D.fillOval(x, y, drawSize, drawSize);
                            
            graphics2D.setColor(new Color(0, 0, 0, 148));
            graphics2D.drawOval(x, y, drawSize, drawSize);

            graphics2D.drawRect( x + 5, y + 5, 4, 4 );
            graphics2D.drawRect( x + 5 + 6, y + 5, 4, 4 );
            graphics2D.drawRect( x + 5, y + 6 + 5, 4, 4 );
            graphics2D.drawRect( x + 5 + 6, y + 6 + 5, 4, 4 );

            y += flowDraw;
        }

        // draw diagnosis mark
        if ( cDecodedImage.getCImage().getDiagnose() != null &&
                cDecodedImage.getCImage().getDiagnose().trim().length() > 0 )
        {
            {
                int drawSize = 20;
                graphics2D.setColor(new Color(128, 128, 128, 148));
                graphics2D.fillOval(x, y, drawSize, drawSize);

                graphics2D.setColor(new Color(0, 0, 0, 148));
                graphics2D.drawOval(x, y, drawSize, drawSize);

                // Current font is saved so the bold 11 pt badge font does not leak into later
                // drawing on this graphics context.
                Font font = graphics2D.getFont();

                graphics2D.setFont( RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11f) );
                graphics2D.setColor(new Color(0, 0, 0, 80));
                graphics2D.drawString("AB", x + 3, y + 14);
                // Drawing the text twice, shifted 1 px right, thickens the glyphs; with alpha 80
                // the overlap darkens to about 80 + 80*(175/255) ≈ 135.
                graphics2D.drawString("AB", x + 3 + 1, y + 14);

                graphics2D.setFont(font);

                y += flowDraw;
            }
        }

        // draw T tag for image sub-type 120
        if ( cDecodedImage.getCImage().getImageSubType() == 120 )
        {
            {
                int drawSize = 20;
                graphics2D.setColor(new Color(128, 128, 128, 148));
                graphics2D.fillOval(x, y, drawSize, drawSize);

                graphics2D.setColor(new Color(0, 0, 0, 148));
                graphics2D.drawOval(x, y, drawSize, drawSize);

                Font font = graphics2D.getFont();

                graphics2D.setFont( RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11f) );
                graphics2D.setColor(new Color(0, 0, 0, 80));
                // x + 7 centres the narrow "T" in the 20 px circle, where the wider "AB" starts at
                // x + 3.
                graphics2D.drawString("T", x + 7, y + 14);
                graphics2D.drawString("T", x + 7 + 1, y + 14);

                graphics2D.setFont(font);

                y += flowDraw;
            }
        }

    }

}
