/*
 * Lays out and animates text inside a box on a GameMenuCanvas, which does the measuring, wrapping,
 * clipping and drawing. Until configure is called the text is one line that slides sideways when
 * too wide; configure switches to wrapped lines shown a page at a time. layout must run before
 * advance or paint, since both read the arrays it builds. Each tick, advance moves the scroll
 * state and paint draws from it in one of three modes: 0 follows the up and down keys, 1 scrolls
 * down and back up by itself, and 2 scrolls lines off the top and feeds them back in from the
 * bottom.
 */
import javax.microedition.lcdui.Graphics;

public final class MarqueeText
{
	private GameMenuCanvas owner;

	private String[] lines;

	private int x;

	private int y;

	private int width;

	private int height;

	private int[] lineX;

	private int[] lineWidths;

	private int offset;

	private int step;

	private int scrollStep;

	private int pixelOffset;

	private int ellipsisWidth;

	private int font;

	private int anchor;

	private int align;

	private int pauseCounter;

	private int pageHeight;

	private int visibleLines;

	private int firstLine;

	private int baseY;

	private int lineHeight;

	private int padding;

	private int mode;

	private int overflowCount;

	private boolean reverse;

	private boolean paged;

	private boolean forward;

	private boolean updating;

	private int columns = -1;

	private int totalWidth;

	private String columnSource;

	private String[] columnTexts;

	public MarqueeText(GameMenuCanvas owner) {
		this.owner = owner;
		paged = false;
	}

	public final void configure(String text, int px, int py, int pw, int ph, int pfont, int panchor, int palign, int mode) {
		this.mode = mode;

		paged = true;

		forward = true;

		overflowCount = 0;

		padding = 5;
		x = px;
		y = py;
		width = pw;
		height = ph;
		font = pfont;
		anchor = panchor;
		reverse = false;
		align = palign;

		layout(text);
	}

	/**
	 * The column fields are stored first because layout, run inside configure, wraps columnSource
	 * only when columns is positive. The call always uses font 16, anchor -1, left alignment and
	 * mode 0.
	 */
	public final void configureWithColumns(String text, int px, int py, int pw, int ph, int pfont, int panchor, int palign, int alignParam, int columns, int totalWidth, String columnSource) {
		this.columns = columns;
		this.totalWidth = totalWidth;
		this.columnSource = columnSource;
		configure(text, px, py, pw, ph, 16, -1, 0, 0);
	}

	public final void layout(String text) {
		// advance and paint return at once while this is set, so they never read the arrays
		// half-built.
		updating = true;
		lines = null;
		lineX = null;
		lineWidths = null;

		if (!paged) {
			lines = new String[1];
			lines[0] = text;
			ellipsisWidth = owner.measureText("W", anchor);

			step = 2;
			offset = 0;
			pauseCounter = 0;
		}
		else {
			forward = true;
			overflowCount = 0;

			pixelOffset = 0;

			lines = owner.wrapText(text, width, anchor);
			if (columns > 0)
				columnTexts = owner.wrapText(columnSource, totalWidth, anchor);
		}

		lineX = new int[lines.length];
		lineWidths = new int[lines.length];

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];

			int ellipsisW = owner.measureText("...", anchor);

			lineWidths[i] = owner.measureText(line, anchor);

			if (!paged) {
				if (lineWidths[i] > width) {
					// The shortened copy only feeds the position below; lines[i] keeps the full
					// text that advance and paint scroll.
					line = (new StringBuffer()).append(owner.clipText(line, 0, anchor, font, width - ellipsisW)).append("...").toString();
				}
			}

			// align: odd values or 3 center the line, 2 right-aligns it, anything else left-aligns
			if ((align & 1) == 1 || align == 3) {
				lineX[i] = x + (width - owner.measureText(line, anchor) >> 1);
			}
			else if (align == 2) {
				lineX[i] = x + width - owner.measureText(line, anchor);
			}
			else {
				lineX[i] = x;
			}
		}

		if (paged) {
			lineHeight = owner.lineHeight;
			pageHeight = lineHeight + padding;

			firstLine = 0;
			// Two line heights are kept free before counting rows. Example: height 100, lineHeight
			// 10 and padding 5 give pageHeight 15 and (100 - 20) / 15 = 5 rows.
			visibleLines = height - (lineHeight << 1);
			visibleLines /= pageHeight;
			visibleLines = visibleLines >= lines.length ? lines.length : visibleLines;

			scrollStep = 2;
			// If only one line would be left out, all are shown: with 6 lines the 5 rows become 6.
			if (visibleLines + 1 == lines.length) {
				visibleLines = lines.length;
			}

			baseY = y + (padding >> 1);
			if (align != 3) {
				baseY += height - visibleLines * pageHeight >> 1;
			}
		}

		updating = false;
	}

	public final void advance() {
		if (updating)
			return;

		{
			if (!paged) {
				// Only a line wider than the box scrolls, and only after a pause: the first 13
				// calls after a reset just count.
				if (lineWidths[0] > width && pauseCounter++ > 12) {
					offset -= step;

					if (reverse) {
						if (offset < -lineWidths[0]) {
							offset = width;
						}
					}
					else if (step > 0 && offset < -(lineWidths[0] - width - ellipsisWidth) || step < 0 && offset > 0) {
						// Moving left, the line turns once its hidden tail less ellipsisWidth has
						// passed; moving right, once offset is back above 0. Example: width 150,
						// box 100, ellipsisWidth 8 turns at -44.
						step = -step;
						pauseCounter = 0;
					}
				}

				return;
			}
			else {
				switch (mode) {
					case 0:
						if (owner.upPressed || owner.upAltPressed) {
							pixelOffset -= scrollStep;
							if (pixelOffset < -pageHeight || firstLine == 0) {
								pixelOffset = 0;
								firstLine--;
							}

							if (firstLine < 0) {
								firstLine = 0;
							}
						}
						else if (owner.downPressed || owner.downAltPressed) {
							pixelOffset += scrollStep;
							if (pixelOffset > pageHeight || firstLine + visibleLines == lines.length) {
								pixelOffset = 0;
								firstLine++;
							}

							if (firstLine + visibleLines >= lines.length) {
								firstLine = lines.length - visibleLines;
							}

							firstLine = firstLine >= 0 ? firstLine : 0;
						}
						break;
					case 1:
						// The view moves on every other call; the -12 set at either end leaves 13
						// idle calls before it scrolls the other way.
						if (pauseCounter++ > 0) {
							pauseCounter = 0;

							if (forward) {
								pixelOffset += scrollStep;
								if (pixelOffset > pageHeight || firstLine + visibleLines == lines.length) {
									pixelOffset = 0;
									firstLine++;
								}

								if (firstLine + visibleLines > lines.length) {
									firstLine = lines.length - visibleLines;
									forward = false;
									pauseCounter = -12;
								}

								firstLine = firstLine >= 0 ? firstLine : 0;
							}
							else {
								pixelOffset -= scrollStep;
								if (pixelOffset < -pageHeight || firstLine == 0) {
									pixelOffset = 0;
									firstLine--;
								}

								if (firstLine < 0) {
									firstLine = 0;
									forward = true;
									pauseCounter = -12;
								}
							}
						}
						break;
					case 2:
						if (forward) {
							pixelOffset += scrollStep;
							if (pixelOffset > pageHeight) {
								pixelOffset = 0;
								firstLine++;
								pauseCounter++;
							}

							if (firstLine + visibleLines >= lines.length) {
								firstLine = lines.length - visibleLines;

								// Once the last page is shown and pauseCounter is past the lines
								// beyond the first page, each further full step adds to
								// overflowCount. paint then draws that many fewer rows from the
								// top, so the text empties upward.
								if (pixelOffset == 0 && pauseCounter > lines.length - visibleLines) {
									overflowCount++;
								}

								if (overflowCount >= visibleLines) {
									firstLine = -overflowCount;
									forward = false;
									pauseCounter = visibleLines + 1;
								}
							}

							firstLine = firstLine >= 0 || !forward ? firstLine : 0;
						}
						else {
							pixelOffset += scrollStep;
							if (pixelOffset > pageHeight) {
								pixelOffset = 0;
								// Each step refills one row; overflowCount falls as firstLine
								// rises, so the first line drawn stays 0 until forward scrolling
								// resumes.
								overflowCount--;
								firstLine++;
							}

							if (overflowCount < 0) {
								overflowCount = 0;
								forward = true;
							}
						}
						break;
				}
			}
		}
	}

	public final void paint(Graphics graphics) {
		if (updating)
			return;

		String caption = "";
		int textWidth = 0;
		int extra = 0;

		if (!paged) {
			if (lineWidths[0] > width) {
				int clipWidth = offset > 0 ? width - offset - ellipsisWidth : width - ellipsisWidth;

				textWidth = owner.clipOffset(lines[0], offset, anchor, font);
				caption = owner.clipText(lines[0], offset, anchor, font, clipWidth);
			}

			owner.drawText(graphics, caption, lineX[0] + textWidth, y, anchor, font, 0, 0);
			return;
		}

		switch (mode) {
			case 0:
				// The scroll marks blink, showing on 4 of every 8 ticks: '{' when lines are hidden
				// above and '}' when lines are hidden below.
				if (firstLine > 0 && (owner.tickCounter & 7) > 3) {
					if (columns > 0) {
						owner.drawText(graphics, "{", owner.screenWidth - owner.measureText("{", anchor) >> 1, baseY - lineHeight, 0, font, 0, 0);
					} else {
						owner.drawText(graphics, "{", x + (width - owner.measureText("{", anchor) >> 1), baseY - lineHeight, 0, font, 0, 0);
					}
				}

				if (firstLine + visibleLines < lines.length && (owner.tickCounter & 7) > 3) {
					if (columns > 0) {
						owner.drawText(graphics, "}", owner.screenWidth - owner.measureText("{", anchor) >> 1, baseY + visibleLines * pageHeight - padding, 0, font, 0, 0);
					} else {
						owner.drawText(graphics, "}", x + (width - owner.measureText("{", anchor) >> 1), baseY + visibleLines * pageHeight - padding, 0, font, 0, 0);
					}
				}
			// Mode 0 has no break, so it falls through to draw its rows here.
			case 1:
				// A row pushed partly out by pixelOffset is skipped: the top row when scrolled up,
				// the bottom row when scrolled down.
				int startRow = pixelOffset > 0 ? 1 : 0;
				int endRow = pixelOffset < 0 ? visibleLines - 1 : visibleLines;

				for (int row = startRow; row < endRow; row++) {
					int index = firstLine + row;
					owner.drawText(graphics, lines[index], lineX[index], baseY + row * pageHeight - pixelOffset, anchor, font, 0, 0);

					if (columns > 0) {
						int colWidth = totalWidth / columns;
						String[] cells = new String[columns];
						int col = 0;
						cells[0] = "";

						// cells of a row are separated by '='
						for (int pos = 0; pos < columnTexts[index].length(); pos++) {
							char ch;
							if ((ch = columnTexts[index].charAt(pos)) == '=') {
								col++;
								if (col < cells.length) {
									cells[col] = "";
								}
							}
							else {
								cells[col] = (new StringBuffer()).append(cells[col]).append(ch).toString();
							}
						}

						for (int ci = 0; ci < columns; ci++) {
							if (ci < cells.length) {
								// Cells start at width rather than x: width 80, totalWidth 120 and
								// 3 columns put them at 80, 120 and 160.
								owner.drawText(graphics, cells[ci], 0 + width + ci * colWidth, baseY + row * pageHeight - pixelOffset, anchor, font, 0, 0);
							}
						}
					}
				}
				break;
			case 2:
				// Rows start overflowCount lines on, are shifted down overflowCount rows while
				// returning, and sit one lineHeight lower than in modes 0 and 1.
				for (int rowIdx = 0; rowIdx < visibleLines - overflowCount; rowIdx++) {
					int idx = firstLine + overflowCount + rowIdx;
					owner.drawText(graphics, lines[idx], lineX[idx], baseY + rowIdx * pageHeight - pixelOffset + (!forward ? overflowCount * pageHeight : 0) + lineHeight, anchor, font, 0, 0);
				}
				break;
		}
	}
}
