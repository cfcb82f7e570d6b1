package unnamed;

import javax.microedition.lcdui.Image;

public final class ItemLayout {

    // Расставляет элементы сообщения
    public static void layoutElements(Message message) {
        int y;
        y = 2 + 3;

        for (int i = 0; i < message.elements.size(); i++) {

            // Считываем элемент из списка элементов текущего сообщения
            Item e = (Item) message.elements.elementAt(i);

            // Подготавливаем элемент к последующей отрисовке
            e.reset();

            // Начальная позиция элемента
            e.x = 2;
            e.y = y;
            e.height = 0;

            if (e instanceof Label) {
                Label labelItem;
                labelItem = (Label)e;

                // Если режим строчный, то
                // определяем координаты XY последнего слова
                // предыдущего элемента и устанавливаем
                // соответствующую этим координатам точку отрисовки
                // для текущего слова

                if (labelItem.layoutMode == 1
                    && i > 0 && (message.elements.elementAt(i - 1) instanceof Label)) {

                    // Получаем последнюю строку предыдущего
                    // элемента, из которой определяем ее высоту и текстовые координаты

                    Label prevItem = (Label) message.elements.elementAt(i - 1);
                    labelItem.x = Integer.parseInt(prevItem.lineX.lastElement().toString()) + FontUtils.stringWidth(prevItem.lines.lastElement().toString(), prevItem.font);

                    // Определяем высоту, отображаемую под последним словом

                    int lastLineHeight = FontUtils.height(prevItem.lines.lastElement().toString(), prevItem.font);

                    // The line height becomes the previous icon's height when that icon rises
                    // above the last text line and the current label has no taller icon.
                    if ((prevItem.icon != null) && prevItem.height - lastLineHeight < prevItem.icon.getHeight() && (labelItem.icon == null || labelItem.icon != null && labelItem.icon.getHeight() < prevItem.icon.getHeight())) {
                        lastLineHeight = prevItem.icon.getHeight();
                    }

                    // Связываем эту высоту с текущей
                    labelItem.height = lastLineHeight;

                    // When the icon would cross the content width, the label wraps to x 2 and
                    // keeps the running y.
                    if (labelItem.icon != null && labelItem.x + labelItem.icon.getWidth() > message.contentWidth) {
                        labelItem.x = 2;
                    }
                    else {
                        labelItem.y = Integer.parseInt(prevItem.lineY.lastElement().toString());
                    }

                    // The running y jumps back to the label's start, so the shared line is counted
                    // once.
                    y = labelItem.y;
                }

                layoutText(labelItem, message.contentWidth);
            }

            else if (e instanceof ImageItem) {
                ImageItem imageItem;

                imageItem = (ImageItem) message.elements.elementAt(i);

                if (imageItem.picture == null) {
                    // Decoded and scaled only once; later layouts reuse the cached picture.
                    imageItem.picture = Image.createImage(imageItem.data, 0, imageItem.data.length);

                    // Available height is the screen minus the bar image and one font row.
                    int sh = Config.screenHeight - (Fonts.barImage.getHeight() + Fonts.font.getHeight());

                    if (imageItem.picture.getHeight() > sh || imageItem.picture.getWidth() > Config.screenWidth) {
                        int w = 0,
                        h;

                        // Cross-multiplying compares aspect ratios without division. Example: sh
                        // 280 and a 480x400 picture on a 240-wide screen give 134400 vs 96000, so
                        // the width limits it: 240x200.
                        if (sh * imageItem.picture.getWidth() < Config.screenWidth * imageItem.picture.getHeight()) {
                            h = sh;
                            w = (imageItem.picture.getWidth() * sh) / imageItem.picture.getHeight();
                        }

                        else {
                            h = (imageItem.picture.getHeight() * Config.screenWidth) / imageItem.picture.getWidth();
                            w = Config.screenWidth;
                        }

                        imageItem.picture = ImageItem.scale(
                            imageItem.picture,
                            w,
                            h
                        );
                    }
                }

                // Определяем позицию картинки
                switch (imageItem.align) {
                    // Align 0 is left, 1 is centre shifted left by the scroll bar, 2 is right
                    // against the scroll bar.
                    case 0:
                        e.x = 2;
                        break;
                    case 1:
                        e.x = ((Config.screenWidth - (imageItem.picture.getWidth())) / 2)
                        - Fonts.scrollBar.getWidth();
                        break;
                    case 2:
                        e.x = (Config.screenWidth - 2
                            - Fonts.scrollBar.getWidth()
                            - imageItem.picture.getWidth());
                        break;
                    default:
                        break;
                }

                e.height = imageItem.picture.getHeight();
            }

            else if (e instanceof SeparatorItem) {
                // Если это разделительная линия, то
                // указываем, что высота в данном случае
                // равна используемой для отрисовки линии
                // и центрируем ее
                e.x = Config.screenWidth / 2
                    - Fonts.separator.getWidth() / 2;

                e.height = (Fonts.separator.getHeight());
            }

            else if (e instanceof ButtonItem) {
                // Определяем координаты элемента
                ButtonItem button;

                button = (ButtonItem) e;

                // Right-aligned on its own row, beside the arrow.
                button.x = Config.screenWidth
                    - button.image.getWidth()
                    - (Fonts.arrowIcon.getWidth()
                        + 2);

                button.height = (button.image.getHeight());
            }

            else if (e instanceof CaptionItem) {
                e.height = (Fonts.captionImage.getHeight());
            }

            else if (e instanceof HeaderItem) {
                // Если это заголовок, то указываем, что
                // высота составляет высоту изображения
                // соответствующего заголовка
                e.height = (Fonts.header.getHeight());
            }

            else if (e instanceof Checkbox) {
                e.height = Fonts.itemImage.getHeight() / 2;
            }

            else if (e instanceof TitleItem) {
                // Если это пункт списка, то указываем, что
                // высота равна высоте изображения пункта списка
                e.height = (Fonts.itemImage.getHeight());
            }

            else if (e instanceof FooterItem) {
                // Высота равна высоте изображения пункта списка
                e.height = (Fonts.itemImage.getHeight());
            }

            else if (e instanceof NumberRoller) {
                e.height = (FontUtils.getLineHeight());
            }

            // Увеличиваем счетчик ординаты на отступ в
            // 5 пикселей, а также на высоту данного элемента
            y += (5 + e.height);

            // Сохраняем изменения в списке элементов
            message.elements.setElementAt(e, i);
        }

        // Подсчитываем высоту содержимого
        message.contentHeight = y;

        // Обозначаем, что выкладка была выполнена
        message.laidOut = true;
    }

    public static void layoutText(Label item, int contentWidth) {
        wrapLines(item, contentWidth);
    }

    /**
     * Fills lines, lineX and lineY with one entry per line; addLine keeps the three vectors in
     * step.
     */
    private static void wrapLines(Label item, int contentWidth) {
        item.lines.removeAllElements();
        item.lineX.removeAllElements();
        item.lineY.removeAllElements();

        // Начальная точка
        int xPos = item.x;

        // Если на экран выводится изображение, то смещаемся
        // правее на ширину изображения:

        if (item.icon != null) {
            // Text is indented by the icon only while the icon is taller than the height so far.
            if (item.icon.getHeight() > item.height) {
               xPos += item.icon.getWidth();
            }
        }

        int avgCharWidth = item.font.charWidth('l');

        if (contentWidth / avgCharWidth <= 0) {
            avgCharWidth = 1;
        }

        StringBuffer sb = new StringBuffer(avgCharWidth);

        // Номер текущей буквы
        int i = 0;

        int strWidth = 0;
        int wordIndex = 0;

        if ((item.text != null) && item.text.length() > 0) {
            String wtext = item.text;

            // Цикл выполняется до тех пор,
            // пока текущий номер буквы меньше длины всего текста
            while (i < wtext.length()) {
                // Берем очередную букву; обрабатываем только конец слова
                char c = wtext.charAt(i++);

                if ((c != ' ') && (c != '\n') && (i != wtext.length())) {
                    continue;
                }

                // Если встретился конец слова,

                String currentWord = wtext.substring(wordIndex, i);
                int wordWidth = FontUtils.stringWidth(currentWord, item.font);

                // Ординату пока что не увеличиваем

                // Если ширина текущей строки плюс ширина отображаемого
                // слова не больше доступной ширины
                if (wordWidth + strWidth <= contentWidth - xPos) {
                    // Добавляем слово
                    wordIndex = i;
                    strWidth += wordWidth;
                    sb.append(currentWord);
                } else if (wordWidth <= contentWidth) {
                    // Сохраняем текущую строку

                    xPos = addLine(item, sb.toString(), xPos);

                    // Очищаем буфер
                    sb.setLength(0);

                    // Добавляем отображаемое слово
                    sb.append(currentWord);
                    strWidth = wordWidth;
                    wordIndex = i;
                } else if (wordWidth > contentWidth - xPos) {
                    // В противном случае, когда
                    // длина слова все же больше ширины экрана

                    // Пока длина слова (в пикселах)
                    // с учетом длины уже занятой строки
                    // больше доступной ширины, отсекаем от слова
                    // по одной букве с конца (выполнить хоть раз)...

                    int lc = 0;

                    // Cuts one character at a time until the word fits beside the line, stopping
                    // before nothing is left.
                    while (wordWidth + strWidth > contentWidth - xPos) {
                        // Увеличиваем число отсеченных букв

                        ++lc;

                        // Получаем обрезанное слово
                        wordWidth = FontUtils.substringWidth(wtext, item.font, wordIndex, i - lc);

                        // Если не осталось ни одной буквы,
                        // останавливаем цикл

                        if (i - lc == wordIndex) {
                            break;
                        }
                    }

                    sb.append(wtext.substring(wordIndex, i - lc));

                    xPos = addLine(item, sb.toString(), xPos);

                    // Сбрасываем строку и текущую ширину
                    sb.setLength(0);
                    strWidth = 0;

                    // Продолжаем с оборванной буквы;
                    wordIndex = i - lc;

                    // и номер текущей буквы отдаляем на это расстояние назад
                    i -= lc;
                }

                // Only a newline or the end of the text flushes the line here.
                if ((c != '\n') && (i != wtext.length())) {
                    continue;
                }

                // Если встретился конец строки или текста,
                // сбрасываем строку

                if (c == '\n') {
                    // Removes the last buffered character, the newline appended with the word.
                    sb.setLength((sb.length() <= 0 ? 0 : sb.length() - 1));
                    strWidth = 0;
                }

                // Сброс строки

                xPos = addLine(item, sb.toString(), xPos);

                // Text ending in a newline gets an extra " " line at x 0.
                if (c == '\n' && i == wtext.length()) {
                    xPos = addLine(item, " ", 0);
                }

                sb.setLength(0);
            }
        }
        else {
            // Null or empty text becomes one empty line at the current position.
            item.text = "";
            item.lines.addElement("");
            item.lineX.addElement(new Integer(xPos));
            item.lineY.addElement(new Integer(item.y));
        }

        // Устанавливаем ординату в ее прежнее значение
        item.y -= item.height;

        if (item.icon != null) {
            if (item.icon.getHeight() > item.height) {
                // The item is at least as tall as its icon.
                item.height = item.icon.getHeight();
            }
        }

        // Отладочный вывод строк

        int maxStringLength = 0;

        for (; i < item.lines.size(); i++) {
            String lineText = (String) item.lines.elementAt(0);
            int strX = (Integer) item.lineX.elementAt(0);
            int strY = (Integer) item.lineY.elementAt(0);

            // Определяем размер самой длинной строки

            if ((strX + lineText.length()) > maxStringLength) {
                maxStringLength = strX + lineText.length();
            }

            if ((lineText.length() > (Config.screenWidth >> 2) ||
                (strX + FontUtils.stringWidth(lineText, item.font)) > Config.screenWidth)) {
                System.out.println("String is too big:");
                System.out.println("index: " + 0);
                System.out.println("str: " + lineText);
                System.out.println("length: " + lineText.length());
                System.out.println("strX: " + strX);
                System.out.println("strY: " + strY);
            }

            System.out.println("maxX: " + maxStringLength);
        }
    }

    /**
     * Returns the x at which the next line starts.
     */
    private static int addLine(Label item, String text, int xPos) {
        item.lines.addElement(text);
        item.lineX.addElement(new Integer(xPos));

        int lineHeight = FontUtils.height(text, item.font);
        // The line's y is recorded before the advance.
        int startY = item.y;

        // In block mode every line adds its height. The next line is indented by the icon while
        // the icon is taller than the lines so far.
        if (item.layoutMode == 0) {
            // то увеличиваем ординату
            // на высоту строки
            item.y += lineHeight;

            item.height += lineHeight;

            // А также сбрасываем ширину (X)

            if (item.icon != null && item.icon.getHeight() > item.height) {
                xPos = item.icon.getWidth();
            }
            else {
                xPos = 2;
            }
        }
        else {
            // Если режим строчный:

            xPos = 2;

            // On an inline label's first line, the height preset under the previous word is used
            // if larger, then cleared so it is counted once.
            if (item.lineY.size() == 0) {
                if (item.height > lineHeight) {
                    lineHeight = item.height;
                }

                item.height = 0;
            }

            // Если есть изображение
            if (item.icon != null) {
                // An icon taller than the height so far sets the advance to the icon's height.
                if (item.icon.getHeight() > item.height) {
                    lineHeight = item.icon.getHeight();
                }
            }

            item.y += lineHeight;

            item.height += lineHeight;
        }

        item.lineY.addElement(new Integer(startY));

        return xPos;
    }
}
