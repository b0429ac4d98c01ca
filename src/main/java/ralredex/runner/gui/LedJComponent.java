/*
 * Draws a circle filling the smaller side of the component, in red, green or blue. Its channel
 * level and opacity follow the intensity given by setIntensity, which is capped at
 * MAX_LED_INTENSITY.
 */
package ralredex.runner.gui;

import ralredex.RalreDexConstants.LedColor;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A simple led component.
 * Draws a colored circle whose brightness and opacity follow the intensity.
 */
public class LedJComponent extends JComponent {
	private static final long serialVersionUID = -3382917085535227789L;
	
	public static final int MAX_LED_INTENSITY = 255;
	
	private LedColor color = LedColor.RED;
	private int intensity;
	
	public void paint(Graphics g) {
		super.paint(g);
		
		int width = getWidth();
		int height = getHeight();
		int min = Math.min(width, height);
		
		int color_intensity = intensity;
		int transparency = 255;
		// Below 175 the colour stays at 175 and opacity drops instead. Intensity 100 gives alpha
		// 180, and 0 gives alpha 80, so an off LED stays faintly visible.
		if (color_intensity < 175) {
			color_intensity = 175;
			transparency = 255 - (175 - intensity);
		}
		
		g.setColor(new Color(
				color == LedColor.RED ? color_intensity : 0,
				color == LedColor.GREEN ? color_intensity : 0, 
				color == LedColor.BLUE ? color_intensity : 0,
				transparency));
		g.fillOval(width/2 - min/2, height/2 - min/2, min, min);
	}
	
	public void setColor(LedColor color) {
		if (this.color == color) {
			return;
		}
		
		this.color = color;
		repaint();
	}
	
	/**
	 * Equal values skip the repaint; values above the maximum are capped.
	 */
	public void setIntensity(int intensity) {
		if (this.intensity == intensity) {
			return;
		}
		
		this.intensity = intensity;
		
		if (this.intensity > MAX_LED_INTENSITY) {
			this.intensity = MAX_LED_INTENSITY;
		}
		repaint();
	}
}
