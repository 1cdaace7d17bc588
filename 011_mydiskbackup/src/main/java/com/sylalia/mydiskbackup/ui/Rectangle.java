package com.sylalia.mydiskbackup.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;

/**
 * A plain area filled with one colour; windows add it last so it lies under the other parts.
 */
public class Rectangle extends JLabel{
	static final long serialVersionUID = 112358L;

	private Color color;

	public Rectangle(Color color){
		this.color = color;
	}

	public void paintComponent(Graphics g){
		g.setColor(color);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
