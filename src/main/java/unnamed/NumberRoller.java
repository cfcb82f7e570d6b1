package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class NumberRoller extends Item {
	
	public short maxValue = 0;
	public short current = 0;
	public short selected = 0;
	public String label = "";
	public short slot = 0;

	/**
	 * Конструктор.<br/>
	 * slot - номер индикатора,<br/>
	 * max - максимальное значение в наборе,<br/>
	 * current - это текущее значение ролика,<br/>
	 * selected - выделенное значение,<br/>
	 * label - подпись<br/>.
	 */
	public NumberRoller(
			short slot,
			short maxValue,
			short current,
			short selected,
			String label) {
		this.slot = slot;
		this.maxValue = maxValue;
		this.current = current;
		this.selected = selected;
		this.label = label;
		selectable = true;
		focusable = true;
	}
	
	private void paintRow(Graphics g, boolean framed) {
		int cur = current, next = current;
		int itemWidth = FontUtils.stringWidth(" " + current + " ", FontUtils.getFont());
		int x = (Config.screenWidth / 2) - (itemWidth / 2);
		
		//рамка, внутри которой отображается текущий ролик
		g.setColor(200, 200, 200);
		g.fillRect(x, y, itemWidth, height);
		
		//draw main current
		drawValue(g, current, x, y, y, itemWidth);
		int wSum = itemWidth;
		int i = itemWidth;
		
		while (wSum < Config.screenWidth && i < Config.screenWidth) {
			
			//левый ролик
			cur = cur - 1 < 1 ? maxValue : cur - 1;
			drawValue(g, cur, x - wSum, y, y, itemWidth);
			wSum += FontUtils.stringWidth(" " + cur + " ", FontUtils.getFont());
			
			//правый ролик
			next = next + 1 > maxValue ? 1 : next + 1;
			itemWidth = FontUtils.stringWidth(" " + next + " ", FontUtils.getFont());
			drawValue(g, next, x + i, y, y, itemWidth);
			
			i = i + itemWidth;
		}
		
		if (framed) {
			g.setColor(0);
			g.drawRect(-1, y, Config.screenWidth, height);
		}
	}

	public final void paint(Graphics g) {
		paintRow(g, false);
	}
	
	public final void paintFramed(Graphics g) {
		paintRow(g, true);
	}
	
	//Отрисовка одного значения ролика
	private void drawValue(Graphics g, int value, int x, int y, int rectY, int boxWidth) {
		String string = Integer.toString(value);
		
		//выделенное значение
		if (value == selected) {
			g.setColor(255, 0, 0);
			g.fillRect(x, y, boxWidth, height);
		}
		
		int stringWidth = FontUtils.stringWidth(string, FontUtils.getFont());
		g.setColor(AppState.defaultColor);
		FontUtils.drawString(g, x +
				((boxWidth - stringWidth) / 2), rectY, string, 0);
	}
	
	/**
	 * Подставляет значение вместо первого символа \u0001 в шаблоне
	 * и отправляет результат пакетом.<br/>
	 * template - шаблон.<br/>
	 * value - новое значение.<br/>
	 * type - тип пакета.<br/>
	 */
	public static void sendTemplate(String template, int value, short type) {
		int firstIndex = template.indexOf((char) 1);
		StringBuffer sb = new StringBuffer(template);
		sb.deleteCharAt(firstIndex);
		sb.insert(firstIndex, value);
		
		Packet packet = new Packet(type);
		packet.writeString(PacketSender.encode(sb.toString()));
		PacketSender.send(packet);
		Flags2.waiting = true;
	}
	
	/**
	 * Передвигаем ролики.<br/>
	 * keyCode - код нажатой кнопки.<br/>
	 * gameAction - игровое действие к нему.<br/>
	 */
	public final void handleKey(int keyCode, int gameAction) {
		if (gameAction == Canvas.LEFT || keyCode == '4') {
			current--;
			if (current < 1) {
				current = maxValue;
			}
		} else if (gameAction == Canvas.RIGHT || keyCode == '6') {
			current++;
			if (current > maxValue) {
				current = 1;
			}
		}
	}
	
	
	
}
