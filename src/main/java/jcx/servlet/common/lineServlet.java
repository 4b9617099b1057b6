/*
 * Renders a line chart into a Graphics buffer for a servlet: paint calls setEIS and getData,
 * checks the data, scales a vertical axis to a rounded top value, draws frame, title, axis names
 * and gridlines, then plots points joined by black lines. Data comes either as a flat String array
 * of values, one point per entry, or as rows whose columns give value, series name and group
 * label. In the row form, consecutive rows with equal group labels share one slice of the x axis.
 * Series colours are picked at random on each call and kept in a table, so a series keeps one
 * colour and gets one legend entry.
 */
package jcx.servlet.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import jcx.servlet.Servlet;
import jcx.util.format;

/**
 * <p>Defines a template class to create line charts.</p>
 * 產生「折線統計圖」的共同功能
 *
 */

public abstract class lineServlet extends EISServlet
{
  /**
   * Paint defines a image is contented with a line charts.
   * This method will ask setEIS(), getData() etc. and
   * output to Servlet Output.<br>
   *
   * @param g a graphics object for image buffer.
   * @return a boolean, successful is true, failure is false.
   */
  public final boolean paint(Graphics g)
  {
    // setEIS is called before getData and the getters used below. getData is then called twice,
    // once per expected shape, and whichever cast succeeds sets SHOW_TYPE: 2 for rows, 1 for a
    // flat array.
    this.setEIS();
    String[] data1 = null;
    String[][] data2 = null;

    try
    {
      // Any exception here is swallowed, so a flat array just leaves data2 null and SHOW_TYPE
      // unchanged.
      data2 = (String[][]) this.getData();
      SHOW_TYPE = 2;
    }
    catch (Exception e)
    {}

    try
    {
      data1 = (String[]) this.getData();
      SHOW_TYPE = 1;
    }
    catch (Exception e)
    {}

    // When the checks fail, the response becomes an HTML page with an error message instead of an
    // image, and false is returned.
    if(! this.checkData())
    {
      this.returnNormalResponse("text/html");
      this.getOutputStream().println("傳遞參數錯誤");
      return false;
    }

    Dimension        imageSize = this.getImageSize();
    int width        = imageSize.width;
    int height       = imageSize.height;
    // The plot area is the middle two thirds of the image, leaving a sixth on each side for title,
    // labels and legend; a 600x450 image gives a 400x300 plot starting at (100,75).
    int useWidth     = width * 2 / 3;
    int useHeight    = height * 2 / 3;
    int useOrignx    = width / 6;
    int useOrigny    = height / 6;

    // Starting from 0 means negative values never raise the maximum; in the row form only column 0
    // is scanned.
    double maxValue  = 0;

    if (SHOW_TYPE == 1 )
    {
      for (int i = 0; i < data1.length; i++ )
      {
        if (Double.valueOf(data1[i]).doubleValue() > maxValue)
          maxValue = Double.valueOf(data1[i]).doubleValue();
      }
    }
    else
    {
      for (int i = 0; i < data2.length; i++ )
      {
        if (Double.valueOf(data2[i][0]).doubleValue() > maxValue)
          maxValue = Double.valueOf(data2[i][0]).doubleValue();
      }
    }

    long top        = 0;
    long RowLine    = 0;
    String tempMV   = maxValue + "";
    long maxValueL  = 0;
    long land       = 1;

    // Below 10, land is 10 to the power of the number of decimals in maxValue's text, turning it
    // into a whole number: 3.25 gives land 100 and maxValueL 325. From 10 up, land stays 1 and
    // decimals are truncated.
    if (maxValue < 10)
    {
      land = (long) java.lang.Math.pow(10, tempMV.length() -
        (tempMV.indexOf(".") + 1));
    }

    maxValueL = (long) (maxValue * land);

    String temp        = "";

    // temp gets one zero fewer than maxValueL has digits. The leading digit plus one, followed by
    // these zeros, gives top, the axis maximum in scaled units: 325 gives tempTop 4 and top 400,
    // and 734 gives 800.
    for (int i = 1; i < (maxValueL + "").length(); i++ )
    {
      temp = temp + "0";
    }

    int tempTop   = Integer.parseInt(("" + maxValueL).substring(0, 1)) + 1;
    top           = Long.parseLong(tempTop + temp);

    // RowLine is the gridline spacing. With a leading digit of 5 or more there is one line per
    // leading unit (800/8 = 100); otherwise there are two per unit (400/(4*2) = 50), with a floor
    // of 1.
    if (tempTop > 5)
      RowLine = top / (Integer.parseInt( ("" + maxValueL).substring(0, 1)) + 1);
    else
      RowLine = java.lang.Math.max(1, top / ( (Integer.parseInt( ("" + maxValueL).substring(0, 1)) + 1) *
                       2));

    g.setColor(this.getBackColor());
    g.fill3DRect(0, 0, width - 2, height - 2, true);
    g.setColor(new Color(0, 0, 0));
    g.drawRect(0, 0, width - 1, height - 1);

    // Corners of the plot area, drawn as its outline.
    int[] x = { useOrignx, useOrignx, useOrignx + useWidth, useOrignx + useWidth };
    int[] y = { useOrigny, useOrigny + useHeight, useOrigny + useHeight, useOrigny };
    g.drawPolygon(x, y, 4);

    Font title_font = new Font(g.getFont().getName(), Font.PLAIN, 17);
    FontMetrics title_fm = g.getFontMetrics(title_font);
    g.setFont(title_font);
    g.setColor(this.getFrontColor());
    // The title is centred and drawn twice, one pixel apart vertically, which thickens the
    // strokes.
    g.drawString(this.getTitle(),
      width / 2 - title_fm.stringWidth(this.getTitle()) / 2, useOrigny / 2);
    g.drawString(this.getTitle(),
      width / 2 - title_fm.stringWidth(this.getTitle()) / 2,
      useOrigny / 2 - 1);

    Font unit_font = new Font(g.getFont().getName(), Font.PLAIN, 15);
    FontMetrics fm = g.getFontMetrics(unit_font);

    g.setColor(this.getFrontColor());

    // Blank axis names are skipped. The Y name ends 12 pixels left of the axis above the plot, and
    // the X name sits past the bottom-right corner.
    if (this.getYName().trim().equals(""))
    {}
    else
    {
      g.drawString("Y( " + this.getYName() + " )",
        useOrignx - fm.stringWidth("Y( " + this.getYName() + " )") - 12,
        useOrigny - 16);
    }

    if (this.getXName().trim().equals(""))
    {
    }
    else
    {
      g.drawString("X( " + this.getXName() + " )", useOrignx + useWidth,
                   useOrigny + useHeight + 16);
    }

    for (int i = 0; i < (int) (top / RowLine); i++ )
    {
      g.drawLine(useOrignx, useOrigny + (int) (useHeight * i * RowLine / top),
        useOrignx + useWidth,
        useOrigny + (int) (useHeight * i * RowLine / top));
      g.setFont(unit_font);
      int unit_pos = 0;

      // From 10 up, labels use a digit mask that gains one "999," group per three digits of top.
      // All labels start at the x where the top label would end 12 pixels left of the axis.
      if (! (maxValue < 10))
      {
        String format1 = "999";

        for (int j = 0; j < ("" + top).length() / 3; j++ )
          format1 = "999," + format1;

        unit_pos   = useOrignx -
          fm.stringWidth(format.format( ("" + (top / land)), format1).trim()) - 12;
        g.drawString(format.format( ("" + (top / land - RowLine * i / land)),
          format1), unit_pos,
          useOrigny + (int) (useHeight * i * RowLine / top));
      }
      else
      {
        // Small-scale labels are divided back by land as doubles, and each one is right-aligned
        // flush against the axis by its own width.
        unit_pos   = fm.stringWidth(format.format( ("" +
          ( (double) top / (double) land - (double) RowLine * i / land)),
           "9.99"));
        g.drawString(format.format( ("" +
          ( (double) top / (double) land - (double) RowLine * i / land)),
          "9.99"),
          useOrignx - unit_pos,
          useOrigny + (int) (useHeight * i * RowLine / top));
      }
    }

    // These defaults serve the flat-array branch; xPartLength is the width of one x slice.
    int xPart        = 1;
    int xPartLength  = useWidth;
    int position     = 0;
    int arrayIndex   = 0;
    int count_x      = 1;
    Vector v_count   = new Vector();

    if (SHOW_TYPE == 2 )
    {
      // Counts runs of consecutive rows with equal column 2 and stores each run length in v_count;
      // groups A,A,B give counts 2 and 1. At the last row the i+1 lookup throws, which closes the
      // final run.
      for (int i = 0; i < data2.length; i++ )
      {
        try
        {
          if (data2[i][2].equals(data2[i + 1][2]))
          {
            count_x++;
            continue;
          }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
        }

        v_count.addElement("" + count_x);
        count_x = 1;
      }

      xPart        = v_count.size();

      // With a single group, each row becomes its own group of one and its series name is copied
      // into column 2, so the top labels show series names.
      if (xPart == 1)
      {
        v_count.setSize(0);

        for (int i = 0; i < data2.length; i++ )
        {
          try
          {
            data2[i][2] = data2[i][1];
          }
          catch (ArrayIndexOutOfBoundsException e)
          {}

          v_count.addElement("" + count_x);
          count_x = 1;
        }

        xPart = v_count.size();
      }

      xPartLength  = useWidth / xPart;

      int get_x    = 0;

      // get_x ends one past the last row of group i, so get_x-1 picks that row's label. position
      // advances by about one slice per group, split around the label text, and an 8-pixel tick
      // marks each slice's right edge on the bottom axis.
      for (int i = 0; i < xPart; i++ )
      {
        get_x += Integer.parseInt("" + v_count.elementAt(i));
        position += (xPartLength - fm.stringWidth(data2[get_x - 1][1])) / 2;

        try
        {

          // A row with no column 2 throws here and simply draws no label.
          if (IS_BYTES_STRING)
            this.drawBytesString(g, data2[get_x-1][2], useOrignx + position, useOrigny - 6);
          else
          g.drawString(data2[get_x - 1][2], useOrignx + position,
            useOrigny - 6);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
        }

        position += fm.stringWidth(data2[get_x - 1][1]);
        position += (xPartLength - fm.stringWidth(data2[get_x - 1][1])) / 2;
        g.drawLine(useOrignx + position, useOrigny + useHeight,
          useOrignx + position, useOrigny + useHeight - 8);
      }

      // Plotting pass: i walks all rows, m indexes the current group in v_count and temp_p counts
      // the groups drawn. temp_x and temp_y hold the previous point for the connecting line.
      position = useOrignx;

      int temp_p           = 0;
      Random r1            = new Random();
      Hashtable h1         = new Hashtable();
      int m                = 0;

      int p                = 0;
      int temp_x           = 0;
      int temp_y           = 0;
      double pos1          = 0.0;
      int i                = 0;
      String color1        = "";
      String color2        = "";
      String colorA        = "";

      while (i < data2.length)
      {
        // A group of n points splits its slice into n+2 steps of s = xPartLength/(n+2), and the
        // points sit in the middles of steps 1 to n. With a width of 200 and n of 2, s is 50 and
        // the points fall at 75 and 125 from the slice start.
        position = useOrignx + xPartLength * temp_p + xPartLength /
          (Integer.parseInt("" + v_count.elementAt(m)) + 2);

        int temp_i = Integer.parseInt("" + v_count.elementAt(m));

        for (int j = 0; j < temp_i; j++ )
        {

          colorA = "";

          // The first time a series name appears, it gets a random colour, and a legend swatch
          // with its name is drawn in the right margin. Each colour component, 0 to 254, is padded
          // to three digits, so the nine-character string can be cut back into RGB.
          if (h1.get(data2[i][1]) == null)
          {
            for (int l = 0; l < 3; l++ )
            {
              color1 = "" + Math.abs(r1.nextInt() % 255);

              int c_length = color1.length();

              for (int k = 0; k < 3 - c_length; k++ )
                color1 = "0" + color1;

              colorA += color1;
            }

            // p counts legend rows in the current column. When it reaches 30, pos1 becomes 0.5,
            // moving later entries half a margin right, and p restarts so rows begin again at the
            // top.
            if (p != 0)
            {
              if ( (p % 30) == 0)
              {
                pos1   = 0.5 * (p / 30);
                p      = 0;
              }
            }

            p++;
            g.setColor(new Color(Integer.parseInt(colorA.substring(0, 3)),
                                 Integer.parseInt(colorA.substring(3, 6)),
                                 Integer.parseInt(colorA.substring(6, 9))));
            g.fill3DRect(width - useOrignx + (int) (useOrignx * pos1) + 10,
              useOrigny + 12 * p - 10, 10, 10, true);
            g.setColor(this.getFrontColor());

            if (IS_BYTES_STRING)
              this.drawBytesString(g, data2[i][1], width - useOrignx +
                (int) (useOrignx * pos1) + 22,
                useOrigny + 12 * p);
            else
            g.drawString(data2[i][1], width - useOrignx +
              (int) (useOrignx * pos1) + 22,
              useOrigny + 12 * p);

            h1.put(data2[i][1], colorA);
          }

          color2 = "" + h1.get(data2[i][1]);

          // Each point uses its series' stored colour for a 6-pixel dot and for its value text 12
          // pixels above.
          g.setColor(new Color(Integer.parseInt(color2.substring(0, 3)),
                               Integer.parseInt(color2.substring(3, 6)),
                               Integer.parseInt(color2.substring(6, 9))));
          // A point's height is value*land/top of the plot: 3.25 with land 100 and top 400 stands
          // 0.8125 of useHeight above the bottom axis.
          g.fillRoundRect(position +
            xPartLength / (Integer.parseInt("" + v_count.elementAt(m)) + 2) /
                          2 - 3,
            useOrigny + useHeight -
            (int) (useHeight *
                   ( (Double.valueOf(data2[i][0]).doubleValue() * land) / top)) -
            3, 6, 6, 180, 180);
          g.drawString(data2[i][0],
                       position +
                       xPartLength /
                       (Integer.parseInt("" + v_count.elementAt(m)) + 2) / 2 -
                       fm.stringWidth(data2[i][0]) / 2,
                       useOrigny + useHeight -
                       (int) (useHeight *
                              ( (Double.valueOf(data2[i][0]).doubleValue() *
                                 land) / top)) - 12);

          // Black segments join each row to the previous row in data order, whatever series or
          // group they belong to.
          if (i != 0)
          {
            g.setColor(new Color(0, 0, 0));
            g.drawLine(temp_x, temp_y,
                       position +
                       xPartLength /
                       (Integer.parseInt("" + v_count.elementAt(m)) + 2) / 2,
                       useOrigny + useHeight -
                       (int) (useHeight *
                              (Double.valueOf(data2[i][0]).doubleValue() *
                               land / top)));
          }

          temp_x = position +
            xPartLength /
            (Integer.parseInt("" + v_count.elementAt(m)) + 2) / 2;
          temp_y = useOrigny + useHeight -
            (int) (useHeight *
                   (Double.valueOf(data2[i][0]).doubleValue() *
                    land / top));
          position += xPartLength /
            (Integer.parseInt("" + v_count.elementAt(m)) + 2);
          i++;
        }

        // After a group, temp_p and m move on to the next slice and the next group.
        try
        {
          position += xPartLength /
            (Integer.parseInt("" + v_count.elementAt(m)) + 2);
          temp_p++;
          m++;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
          return true;
        }
      }

      return true;
    }

    // Flat-array form: each value gets one slice of width L split in thirds, and its point sits at
    // L/3 + L/6 from the slice start. position then moves two more thirds to reach the next slice.
    xPart        = data1.length;
    xPartLength  = useWidth / xPart;

    int get_x    = 0;
    position     = useOrignx;

    int temp_p           = 0;
    Random r1            = new Random();
    int temp_x           = 0;
    int temp_y           = 0;

    for (int i = 0; i < data1.length; i++ )
    {
      position += xPartLength / 3;

      // Each point gets a fresh random colour for its dot and value text, and this form draws no
      // legend.
      g.setColor(new Color(Math.abs(r1.nextInt() % 255),
                           Math.abs(r1.nextInt() % 255),
                           Math.abs(r1.nextInt() % 255)));
      g.fillRoundRect(position + xPartLength / 3 / 2 - 3,
                      useOrigny + useHeight -
                      (int) (useHeight *
                             ( (Double.valueOf(data1[i]).doubleValue() * land) /
                              top)) - 3, 6, 6, 180, 180);
      g.drawString(data1[i],
                   position + xPartLength / 3 / 2 -
                   fm.stringWidth(data1[i]) / 2,
                   useOrigny + useHeight -
                   (int) (useHeight *
                          ( (Double.valueOf(data1[i]).doubleValue() * land) / top)) -
                   12);

      if (i != 0)
      {
        g.setColor(new Color(0, 0, 0));
        g.drawLine(temp_x, temp_y, position + xPartLength / 3 / 2,
                   useOrigny +
                   useHeight -
                   (int) (useHeight *
                          (Double.valueOf(data1[i]).doubleValue() * land / top)));
      }

      temp_x = position + xPartLength / 3 / 2;
      temp_y = useOrigny + useHeight -
        (int) (useHeight *
               (Double.valueOf(data1[i]).doubleValue() * land / top));
      position += xPartLength / 3;
      position += xPartLength / 3;
    }

    return true;
  }

  /**
   * Encodes the string's chars as ISO-8859-1 bytes and rebuilds it with the platform default
   * charset. A string holding one byte per char therefore comes out decoded by the default
   * charset. If the charset name is unsupported, the exception is printed and nothing is drawn.
   */
  private void drawBytesString(Graphics g, String bs, int x, int y)
  {
    try
    {
      g.drawString(new String(bs.getBytes("8859_1")), x, y);
    }
    catch (UnsupportedEncodingException e)
    {
      System.out.println(e);
    }

  }

}
