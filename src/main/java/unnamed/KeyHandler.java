/*
 * Turns key presses into actions and repaints the screen to match. handleKey sends each key to one
 * of three places: the account list when the current account is not connected, the menu when there
 * is no chat handler or the menu is open, and otherwise the current chat handler. handleKey always
 * sets redrawPending at the end. paint draws only while that flag is set and clears it afterwards,
 * so a screen is redrawn once for each key and not on every paint call. Flags2.menuOpen and
 * AppState.activeMenu are shared with the menu code: the soft-left key sets both, and paint reads
 * them to choose the labels and to draw the menu on top.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class KeyHandler {

    // Флаг перерисовки экрана
    public static boolean redrawPending = true;
    
    // Флаг, отображать значки подключённых аккаунтов или нет
    public static boolean accountIconsEnabled = true;    

    /**
     * Any exception thrown by a handler is printed and swallowed, so a key that fails still leads
     * to a redraw.
     */
    public static void handleKey(int keyCode, int gameAction) {
        // Получить текущий аккаунт
        Account currentAccount = Account.getCurrent();

        try {
            if (Account.isDisconnected()) {
                // Если аккаунт на текущий момент не подключен, то
                // клавиши 4 и 6 обрабатываются общим обработчиком,
                // а влево/вправо перелистывают аккаунты
                switch (keyCode) {
                // These cases compare character codes before the game action is checked. On a
                // device where '4' and '6' also map to LEFT and RIGHT, they go to Flags2 instead
                // of switching accounts.
                case '4':
                case '6':
                    Flags2.handleKey(keyCode, gameAction);
                    break;
                default:
                    switch (gameAction) {
                    case Canvas.LEFT:
                        Account.previous();
                        break;
                    case Canvas.RIGHT:
                        Account.next();
                        break;
                    default:
                        Flags2.handleKey(keyCode, gameAction);
                        break;
                    }
                }
            }
            else {
                // The listener and the contact are each looked up once and checked for null.
                ChatController listener;
                ContactMenu contact;

                // Получить текущий обработчик событий контакта
                ChatContext handler = currentAccount.handler;

                // Если текущий обработчик событий не был найден
                // или если открыто меню, то переключаемся на обработку
                // событий меню

                if (handler == null || Flags2.menuOpen) {
                    // A key is passed to Menu only if a menu has been set; otherwise it is
                    // dropped.
                    if (AppState.activeMenu != null) {
                        Menu.handleKey(keyCode, gameAction);
                    }
                }

                // В случае, если аккаунт подключен, открыт чат с контактом, а
                // также, если меню закрыто,
                // то события делегируем обработчику, привязанному к контакту:
                else {
                    // В состоянии 2 события передаются слушателю,
                    // если он назначен
                    if (Account.getState() == 2 && (listener = handler.account.listener) != null) {
                        // In state 2 the listener receives every key, soft keys included, so none
                        // of the chat key bindings below apply.
                        listener.handleKeyAction(keyCode, gameAction);
                    }
                    else {
                        // The soft keys are compared against configured codes before the digit and
                        // game-action checks, so they take priority if their codes overlap.
                        if (keyCode == Config.softLeftKey) {
                            // Открываем меню текущего контакта
                            AppState.activeMenu = handler.getMenu();

                            // From now on keys go to Menu.handleKey and paint draws the menu
                            // over the chat.
                            Flags2.menuOpen = true;
                        }

                        // Возврат на предыдущую страницу
                        else if (keyCode == Config.softRightKey) {
                            // The mode is set before popping the page, so popPage already sees
                            // mode 1.
                            AppState.mode = 1;
                            PageNavigator.popPage(false);
                        }

                        else {
                            // Digit keys are matched by character code first. On a device where a
                            // digit also yields a game action, such as '2' for UP or '8' for DOWN,
                            // the digit binding runs and the game-action switch below is never
                            // reached.
                            switch (keyCode) {
                            case '9':
                                {
                                    handler.selectNext(false);
                                }
                                break;
                            case '3':
                                {
                                    handler.selectNext(true);
                                }
                                break;
                            case '7':
                                {
                                    currentAccount.toggleHideOffline();
                                }
                                break;
                            case '1':
                                {
                                    currentAccount.toggleGroups();
                                }
                                break;
                            // '0' is deliberately consumed with no effect, so it does not fall
                            // through to the game-action handling.
                            case '0':
                                {
                                }
                                break;
                            case '5':
                                {
                                    currentAccount.toggleHandler();
                                }
                                break;
                            case '2':
                                {
                                    currentAccount.cycleContact(true);
                                }
                                break;
                            case '8':
                                {
                                    currentAccount.cycleContact(false);
                                }
                                break;
                            // Прокрутка содержимого чата
                            case '4':
                                {
                                    // '4' scrolls by -5 and '6' by +5. The handler's scroll
                                    // decides what a unit means.
                                    handler.scroll(-5);
                                }
                                break;
                            case '6':
                                {
                                    handler.scroll(5);
                                }
                                break;
                            default:
                                // Only keys with no digit binding get here. LEFT and RIGHT still
                                // switch accounts while a chat is open, and any other game action
                                // is ignored.
                                switch (gameAction) {
                                case Canvas.UP:
                                    handler.navigateUp();
                                    break;
                                case Canvas.LEFT:
                                    Account.previous();
                                    break;
                                case Canvas.RIGHT:
                                    Account.next();
                                    break;
                                case Canvas.DOWN:
                                    handler.navigateDown();
                                    break;
                                case Canvas.FIRE:
                                    // FIRE refreshes the selected contact only when one is
                                    // selected.
                                    if ((contact = handler.getCurrentContact()) != null) {
                                        contact.refresh();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }

        redrawPending = true;
    }

    // Отрисовка значков подключённых аккаунтов
    public static boolean drawActiveIcons(Graphics graphics) {
        // Counts the connected accounts first, because the count sets the x position of the first
        // icon. With 3 connected accounts the icons go at screenWidth/2 - 30, -20 and -10, ending
        // just left of the centre. If counting throws, the count reached so far is used.
        int counter = 0;

        if (!accountIconsEnabled) {
            // While icons are disabled nothing is drawn and false is returned, the same result as
            // having no connected account.
            return false;
        }

        try {
            for (byte b = 0; b < Account.count(); b++) {
                if (Account.getAccount(b).isConnected()) {
                    ++counter;
                }
            }
        }
        catch (Exception runtimeException) {
            runtimeException.printStackTrace();
        }

        if (counter > 0) {
            // Значки выводятся с шагом 10 пикселей, начиная левее центра экрана
            int xOffset = 10 * counter;

            // Negative entries in accountIndexes are skipped. An icon is placed only for accounts
            // that are connected, and each one drawn moves the next 10 pixels right.
            for (int i = 0; i < Config.accountIndexes.length; i++) {
                if (Config.accountIndexes[i] >= 0) {
                    Account account = Account.getAccount(Config.accountIndexes[i]);

                    if (account.isConnected()) {
                        // Anchor 0 is treated as TOP|LEFT by MIDP. The y position puts the icon
                        // near the bottom edge, 6 pixels below the top of the last font-height
                        // band.
                        graphics.drawImage(account.messageImage,
                                Config.screenWidth / 2 - xOffset,
                                Config.screenHeight - Fonts.font.getHeight() + 6,
                                0);

                        xOffset -= 10;
                    }
                }
            }
        }

        return (counter > 0);
    }

    public static void paint(Graphics graphics) {
        if (redrawPending) {

            // В том случае, если на текущий аккаунт нет подключения,
            // то отрисовывать следует главный экран - список
            // аккаунтов.

            if (Account.isDisconnected()) {
                // The base layer is drawn first (the Flags2 screen, or the current chat handler if
                // there is one) so the frame and the menu can be drawn over it.
                Flags2.paint(graphics);
            } else {
                ChatContext currentHandler;

                if ((currentHandler = Account.getCurrentHandler()) != null) {
                    currentHandler.paint(graphics);
                }
            }

            // The frame with its title and soft-key labels is skipped when Flags2 hides it. An
            // open menu draws it anyway, so the "Выбрать" and "Отмена" labels are always shown
            // with the menu.
            if (!Flags2.hidden || Flags2.menuOpen) {
                String centerMenuTitle;

                if (!Flags2.menuOpen) {
                    centerMenuTitle = "Меню";
                } else {
                    centerMenuTitle = "Выбрать";
                }

                String backButtonTitle;

                // The back label is "Отмена" while the menu is open or editing is on, "Назад" when
                // the page history has at least one entry, and empty otherwise.
                if (Flags2.menuOpen || Flags2.editing) {
                    backButtonTitle = "Отмена";
                } else if (PageNavigator.history.size() >= 1) {
                    backButtonTitle = "Назад";
                } else {
                    backButtonTitle = "";
                }

                AppState.drawFrame(graphics, Account.getTitle(),
                centerMenuTitle, backButtonTitle, Flags2.hidden, Flags2.cursor, Flags2.editing);
            }

            if (Flags2.menuOpen) {
                // The menu is drawn last so it overlaps both the chat and the frame.
                Menu.paint(graphics, AppState.activeMenu, 0, 0);
            }

            // Cleared only after all drawing succeeds. If drawing throws, the flag stays set and
            // the next paint tries again.
            redrawPending = false;
        }
    }
}
