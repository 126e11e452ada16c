import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen implements Runnable {
    private ProtocolSession connection;

    int animFrame = 0;
    Image anyKeyImage = null;
    int spareCounter = 0;
    Image titleImage = null;
    private int cursorAnim;
    private String[] helpTexts;
    private int[] levels;
    private int menuIndex;
    private String[] aboutTexts = {"[游戏关于]", "发行商：", "示例互动", "娱乐数码", "网络", "工作室", "", "",
            "开发商：", "样本游戏", "开发中心", "工作室", "[演示程序", "设计工作室]", "", "", "网址：", "www.game-studio", ".example", "",
            "客服邮箱:", "support@", "game-studio.example", "", "客服电话：", "000-", "00000000", "-000"};
    private boolean hasSave;
    private GameScreen game;
    private int saveSeconds;
    private int hours;
    private int minutes;
    private int seconds;
    private int state;
    private int key;
    private int tick;
    private int frame;
    private boolean ready;
    private int selected;
    private int page;
    private int helpPageCount;
    private String[] menuTexts;
    private String[] setupTexts;
    private int pageIndex;
    private int pageCount;
    private long startTime;
    private Thread thread;

    public MenuScreen(GameScreen game, boolean showSoundPrompt) {
        this.levels = new int[2];
        this.game = game;
        this.key = 0;
        this.tick = 0;
        this.cursorAnim = 0;
        this.ready = false;
        if(showSoundPrompt) {
            this.game.musicCountdown = 100;
            this.state = 0;
        } else {
            this.state = 100;
        }

        this.thread = new Thread(this);
        this.thread.start();
        this.thread = null;
    }

    protected void render(Graphics g) {
        this.updateState();
        this.key = 0;
        this.renderState(g);
    }

    protected void setKey(int keyCode) {
        this.key = keyCode;
    }

    //数字键 2/8/4/6 映射为方向键，5 映射为确认键
    private int mapKey(int keyCode) {
        if(keyCode == 50) {
            return -1;
        } else if(keyCode == 52) {
            return -3;
        } else if(keyCode == 54) {
            return -4;
        } else if(keyCode == 56) {
            return -2;
        } else {
            if(keyCode == 53) {
                if(this.state != 600) {
                    return -5;
                }
            }

            return keyCode;
        }
    }

    private void renderState(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        System.out.println("iState==" + this.state);
        int x;
        int i;
        switch (this.state) {
            case 0:
                //预游戏菜单
                if(this.anyKeyImage == null) {
                    try {
                        this.anyKeyImage = Image.createImage("/anyKey.png");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(this.titleImage == null)
                    try {
                        this.titleImage = Image.createImage("/biaoti.png");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                this.game.fillRect(g, 16777215, 0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight);
                if(this.tick != 0) {
                    if(this.tick < 20) {
                        this.game.drawSprite(g, "ui", 899, ScreenUtils.centerX, ScreenUtils.centerY, 3);
                    } else if(this.tick < 40) {
                        this.game.drawSprite(g, "ui", 900, ScreenUtils.centerX, ScreenUtils.centerY, 3);
                    } else if(this.tick < 60) {
                        this.game.fillRect(g, 0, 0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight);
                        this.game.drawSprite(g, "ui", 898, ScreenUtils.centerX, ScreenUtils.centerY, 3);
                    } else {
                        this.game.fillRect(g, 0, 0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight);
                        this.game.graphics.setColor(16777215);
                        this.game.graphics.drawString("是否开启声音?", ScreenUtils.centerX, ScreenUtils.centerY, 33);
                        this.game.graphics.drawString("是", 0, ScreenUtils.screenHeight - 2, 36);
                        this.game.graphics.drawString("否", ScreenUtils.screenWidth, ScreenUtils.screenHeight - 2, 40);
                    }
                }
                break;
            case 50:
                //确认游戏版本
                this.game.fillRect(g, 16777215, 0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight);
                g.setColor(0);
                g.drawString("[正在确认最新版本]", ScreenUtils.centerX, ScreenUtils.centerY - 15, 17);
                for(i = 0; i < this.tick % 11; ++i) {
                    g.drawString(".", ScreenUtils.centerX - 50 + i * 10, ScreenUtils.centerY + 5, 20);
                }
                break;
            case 51:
                //已是最新版本
                this.game.fillRect(g, 16777215, 0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight);
                g.setColor(0);
                g.drawString("[是最新版本]", ScreenUtils.centerX, ScreenUtils.centerY - 10, 17);
                g.drawString("[OK] 继续", ScreenUtils.centerX, ScreenUtils.centerY + 10, 17);
                break;
            case 100:
                //游戏开始进度条
                this.game.drawProgressBar(g, this.tick);
                break;
            case 600:
                drawBackground(g);
                if (titleImage != null)
                    g.drawImage(titleImage, ScreenUtils.centerX, ScreenUtils.centerY, 33);
                if(anyKeyImage != null) {
                    if(animFrame < 10) {
                        g.drawImage(anyKeyImage, ScreenUtils.centerX, ScreenUtils.screenHeight - 4 * anyKeyImage.getHeight(), 17);
                    }
                    else if (animFrame > 18) {
                        animFrame = 0;
                    }
                    animFrame++;
                }
                break;
            case 1000:
                //游戏开始菜单
                drawBackground(g);
                if(this.cursorAnim == 0) {
                    this.game.drawSprite(g, "ui", 1025 + this.menuIndex, ScreenUtils.centerX, ScreenUtils.screenHeight - 60, 17);
                } else {
                    g.setClip(ScreenUtils.centerX - 30, ScreenUtils.screenHeight - 60, 60, 16);

                    x = ScreenUtils.centerX - 40 + this.cursorAnim * 10;
                    this.game.drawSprite(g, "ui", 1025 + this.menuIndex, x, ScreenUtils.screenHeight - 60, 17);
                    x = ScreenUtils.centerX + 40 - this.cursorAnim * 10;
                    this.game.drawSprite(g, "ui", 1025 + this.menuIndex, x, ScreenUtils.screenHeight - 60, 17);
                    g.setColor(0);

                    for(i = 0; i < 8; ++i) {
                        g.drawLine(ScreenUtils.centerX - 30, ScreenUtils.screenHeight - 60 + i * 2, ScreenUtils.centerX + 30, ScreenUtils.screenHeight - 60 + i * 2);
                    }

                    g.setClip(0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight);
                }

                this.game.drawSprite(g, "ui", 1023, ScreenUtils.centerX - 48 - this.tick % 2 * 2, ScreenUtils.screenHeight - 59, 20);
                this.game.drawSprite(g, "ui", 1024, ScreenUtils.centerX + 30 + this.tick % 2 * 2, ScreenUtils.screenHeight - 59, 20);
                break;
            case 2000:
            case 2200:
                this.drawMenuPanel(g, this.selected);
                if(this.state == 2200) {
                    this.game.drawLightPanel(g, ScreenUtils.centerY - 35, 90);

                    for(i = 0; i < 4; ++i) {
                        g.drawString(this.menuTexts[10 + i], ScreenUtils.centerX, ScreenUtils.centerY - 19 + i * 16, 17);
                    }

                    this.game.drawSprite(g, "ui", 987, ScreenUtils.centerX, ScreenUtils.centerY + 46, 17);
                }
                break;
            case 2100:
                drawBackground(g);
                this.game.drawFramedPanel(g, ScreenUtils.centerY - 70, 140);
                this.drawSelector(g, this.selected, 2, ScreenUtils.centerY - 56);
                g.setColor(0);
                g.drawString("范闲", ScreenUtils.centerX - 48, ScreenUtils.centerY - 55, 20);
                g.drawString("剑士", ScreenUtils.centerX + 15, ScreenUtils.centerY - 55, 20);
                g.drawString("雨玲", ScreenUtils.centerX - 48, ScreenUtils.centerY - 39 + 2, 20);
                g.drawString("枪手", ScreenUtils.centerX + 15, ScreenUtils.centerY - 39 + 2, 20);
                this.game.drawSprite(g, "ui", 891, ScreenUtils.centerX - 11, ScreenUtils.centerY - 11, 20);
                this.game.fillRect(g, 4747456, ScreenUtils.centerX - 84, ScreenUtils.centerY - 1, 168, 60);
                this.game.drawSprite(g, "npc", 270 + this.selected, ScreenUtils.centerX - 80, ScreenUtils.centerY + 44 + 15, 36);
                g.setColor(16777215);
                if(this.game.startMode == 0) {
                    if(ScreenUtils.strongStart) {
                        g.drawString("等级 : 30", ScreenUtils.centerX - 11, ScreenUtils.centerY + 2, 20);
                    } else {
                        g.drawString("等级 : 1", ScreenUtils.centerX - 11, ScreenUtils.centerY + 2, 20);
                    }
                } else {
                    g.drawString("等级 : " + this.levels[this.selected], ScreenUtils.centerX - 11, ScreenUtils.centerY + 2, 20);
                }

                g.drawString("年龄 : 15岁", ScreenUtils.centerX - 11, ScreenUtils.centerY + 16 + 4, 20);
                if(this.selected == 0) {
                    g.drawString("爱好 : 剑术", ScreenUtils.centerX - 11, ScreenUtils.centerY + 30 + 10, 20);
                } else {
                    g.drawString("爱好 : 射箭", ScreenUtils.centerX - 11, ScreenUtils.centerY + 30 + 10, 20);
                }

                g.drawString("[技能] 攻击力上升", ScreenUtils.centerX, ScreenUtils.centerY + 45 - 3 + 20, 17);
                this.game.drawSprite(g, "ui", 983, ScreenUtils.centerX, ScreenUtils.centerY + 62 + 20, 17);
                break;
            case 2300:
                this.drawMenuPanel(g, this.selected);
                this.game.drawLightPanel(g, ScreenUtils.centerY - 22, 44);
                g.setColor(0);
                g.drawString(this.menuTexts[14], ScreenUtils.centerX, ScreenUtils.centerY - 9, 17);

                for(i = 0; i < this.tick % 7; ++i) {
                    g.drawString(".", ScreenUtils.centerX - 30 + i * 10, ScreenUtils.centerY + 5, 20);
                }
                break;
            case 2400:
            case 2450:
                this.drawMenuPanel(g, this.selected);
                this.game.drawLightPanel(g, ScreenUtils.centerY - 30, 60);
                g.setColor(0);
                if(this.state == 2400) {
                    g.drawString(this.menuTexts[15], ScreenUtils.centerX, ScreenUtils.centerY - 14, 17);
                    g.drawString(this.menuTexts[16], ScreenUtils.centerX, ScreenUtils.centerY + 1, 17);
                    this.game.drawSprite(g, "ui", 986, ScreenUtils.centerX + 70, ScreenUtils.centerY + 20 - 5, 17);
                } else {
                    g.drawString("网络连接错误", ScreenUtils.centerX, ScreenUtils.centerY - 14, 17);
                    g.drawString("发生.", ScreenUtils.centerX, ScreenUtils.centerY + 1, 17);
                    this.game.drawSprite(g, "ui", 986, ScreenUtils.centerX, ScreenUtils.centerY + 20, 17);
                }
                break;
            case 2500:
                drawBackground(g);
                this.game.drawFramedPanel(g, ScreenUtils.centerY - 50, 97);
                this.drawSelector(g, this.selected, 2, ScreenUtils.centerY - 34);
                g.setColor(0);
                g.drawString("范闲", ScreenUtils.centerX - 48, ScreenUtils.centerY - 33, 20);
                g.drawString("剑士", ScreenUtils.centerX + 15, ScreenUtils.centerY - 33, 20);
                g.drawString("雨玲", ScreenUtils.centerX - 48, ScreenUtils.centerY - 17, 20);
                g.drawString("枪手", ScreenUtils.centerX + 15, ScreenUtils.centerY - 17, 20);
                g.setColor(16777215);
                g.drawString("[技能]", ScreenUtils.centerX, ScreenUtils.centerY + 3, 17);
                g.drawString("攻击力上升", ScreenUtils.centerX, ScreenUtils.centerY + 19, 17);
                this.game.drawSprite(g, "ui", 983, ScreenUtils.centerX, ScreenUtils.centerY + 39, 17);
                this.game.drawLightPanel(g, ScreenUtils.centerY - 30, 60);
                g.drawString("删除存档", ScreenUtils.centerX, ScreenUtils.centerY - 14, 17);
                g.drawString(this.menuTexts[4], ScreenUtils.centerX, ScreenUtils.centerY + 1, 17);
                this.game.drawSprite(g, "ui", 987, ScreenUtils.centerX, ScreenUtils.centerY + 20 - 5, 17);
                break;
            case 2600:
                drawBackground(g);
                this.game.fillRect(g, 0, 0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight);
                break;
            case 3000:
                drawBackground(g);
                this.game.drawPanel(g, ScreenUtils.centerY - 54, 123);
                this.game.drawSprite(g, "ui", 981, ScreenUtils.centerX - 85, ScreenUtils.centerY + 60, 20);
                this.game.drawSprite(g, "ui", 941, ScreenUtils.centerX - 21, ScreenUtils.centerY + 61 + 1, 20);
                this.game.drawNumber(g, 2, this.page + 1, ScreenUtils.centerX - 9, ScreenUtils.centerY + 61 + 1, 20);
                this.game.drawSprite(g, "ui", 943, ScreenUtils.centerX - 1, ScreenUtils.centerY + 61 + 1, 20);
                this.game.drawNumber(g, 2, this.helpPageCount, ScreenUtils.centerX + 10, ScreenUtils.centerY + 61 + 1, 20);
                this.game.drawSprite(g, "ui", 940, ScreenUtils.centerX + 17, ScreenUtils.centerY + 61 + 1, 20);
                this.game.drawSprite(g, "ui", 978, ScreenUtils.centerX + 60, ScreenUtils.centerY + 60, 20);

                g.setColor(16777215);
                for (i = 0; i < 4; i = i + 1)
                {
                    g.drawString(this.helpTexts[i + this.page * 4], ScreenUtils.centerX - 80, ScreenUtils.centerY - 41 + i * 22, 20);
                }
                this.game.fillRect(g, 4747456, ScreenUtils.centerX + 82, ScreenUtils.centerY - 36, 2, 89);
                this.game.fillRect(g, 10932478, ScreenUtils.centerX + 82, ScreenUtils.centerY - 36 + 90 / this.helpPageCount * this.page, 2, 8);
                break;
            case 4000:
                drawBackground(g);
                this.game.drawPanel(g, ScreenUtils.centerY - 60, 110);
                this.drawSelector(g, this.selected, 2, ScreenUtils.centerY - 45);
                g.setColor(0);
                if(this.game.soundLevel == 0) {
                    g.drawString(this.setupTexts[0] + " 关闭", ScreenUtils.centerX, ScreenUtils.centerY - 44, 17);
                } else {
                    System.out.println("main.iSound===" + this.game.soundLevel);
                    g.drawString(this.setupTexts[0] + " 开启", ScreenUtils.centerX, ScreenUtils.centerY - 44, 17);
                }

                g.drawString(this.setupTexts[1] + (this.game.gameSpeed + 1) + "阶段", ScreenUtils.centerX, ScreenUtils.centerY - 28 + 3, 17);
                g.setColor(16777215);

                for(i = 0; i < 2; ++i) {
                    g.drawString(this.setupTexts[4 + this.selected * 2], ScreenUtils.centerX - g.getFont().stringWidth(this.setupTexts[4 + this.selected * 2]) / 2, ScreenUtils.centerY + 8, 20);
                    g.drawString(this.setupTexts[5 + this.selected * 2], ScreenUtils.centerX - g.getFont().stringWidth(this.setupTexts[4 + this.selected * 2]) / 2, ScreenUtils.centerY + 22, 20);
                }

                this.game.drawSprite(g, "ui", 983, ScreenUtils.centerX, ScreenUtils.centerY + 42, 17);
                break;
            case 5000:
                this.drawPromptMenu(g, this.selected);
                break;
            case 5100:
            case 5300:
                this.drawPromptMenu(g, this.selected);
                this.game.drawLightPanel(g, ScreenUtils.centerY - 22, 44);
                g.setColor(0);
                g.drawString(this.menuTexts[14], ScreenUtils.centerX, ScreenUtils.centerY - 9, 17);

                for(i = 0; i < this.tick % 7; ++i) {
                    g.drawString(".", ScreenUtils.centerX - 30 + i * 10, ScreenUtils.centerY + 5, 20);
                }
                break;
            case 5200:
                drawBackground(g);
                this.game.drawLightPanel(g, ScreenUtils.centerY - 60, 110);
                g.setColor(0);

                for(i = 0; i < 3; ++i) {
                    g.drawString(i + 1 + "位", ScreenUtils.centerX - 50, ScreenUtils.centerY - 45 + i * 16, 20);
                    g.drawString(this.connection.fields[3 + i * 3], ScreenUtils.centerX - 25, ScreenUtils.centerY - 45 + i * 16, 20);
                    g.drawString(this.connection.fields[2 + i * 3] + "分", ScreenUtils.centerX + 20, ScreenUtils.centerY - 45 + i * 16, 20);
                }

                g.drawString("我的排名 :  " + this.connection.fields[1] + "位", ScreenUtils.centerX - 50, ScreenUtils.centerY + 3, 20);
                g.drawString("我的数 :  " + this.connection.fields[0] + "分", ScreenUtils.centerX - 50, ScreenUtils.centerY + 19, 20);
                this.game.drawSprite(g, "ui", 986, ScreenUtils.centerX, ScreenUtils.centerY + 39, 17);
                break;
            case 5400:
            case 5500:
                this.drawPromptMenu(g, this.selected);
                this.game.drawLightPanel(g, ScreenUtils.centerY - 30, 60);
                g.setColor(0);
                if(this.state == 5400) {
                    g.drawString(this.menuTexts[22], ScreenUtils.centerX, ScreenUtils.centerY - 14, 17);
                    g.drawString(this.menuTexts[23], ScreenUtils.centerX, ScreenUtils.centerY + 1, 17);
                } else {
                    g.drawString(this.menuTexts[5], ScreenUtils.centerX, ScreenUtils.centerY - 14, 17);
                    g.drawString(this.menuTexts[6], ScreenUtils.centerX, ScreenUtils.centerY + 1, 17);
                }

                this.game.drawSprite(g, "ui", 986, ScreenUtils.centerX, ScreenUtils.centerY + 20, 17);
                break;
            case 5600:
                this.drawPromptMenu(g, this.selected);
                this.game.drawLightPanel(g, ScreenUtils.centerY - 30, 60);
                g.setColor(0);
                g.drawString("网络错误", ScreenUtils.centerX, ScreenUtils.centerY - 14, 17);
                g.drawString("发生", ScreenUtils.centerX, ScreenUtils.centerY + 1, 17);
                this.game.drawSprite(g, "ui", 986, ScreenUtils.centerX, ScreenUtils.centerY + 20, 17);
                break;
            case 6000:
            case 6100:
                drawBackground(g);
                this.game.drawPanel(g, ScreenUtils.centerY - 54, 123);
                this.game.drawSprite(g, "ui", 981, ScreenUtils.centerX - 85, ScreenUtils.centerY + 60, 20);
                this.game.drawSprite(g, "ui", 941, ScreenUtils.centerX - 21, ScreenUtils.centerY + 61 + 1, 20);
                this.game.drawNumber(g, 2, this.pageIndex + 1, ScreenUtils.centerX - 9, ScreenUtils.centerY + 61 + 1, 20);
                this.game.drawSprite(g, "ui", 943, ScreenUtils.centerX - 1, ScreenUtils.centerY + 61 + 1, 20);
                this.game.drawNumber(g, 2, this.pageCount, ScreenUtils.centerX + 10, ScreenUtils.centerY + 61 + 1, 20);
                this.game.drawSprite(g, "ui", 940, ScreenUtils.centerX + 17, ScreenUtils.centerY + 61 + 1, 20);
                this.game.drawSprite(g, "ui", 978, ScreenUtils.centerX + 60, ScreenUtils.centerY + 60, 20);
                g.setColor(16777215);

                for(i = 0; i < 4; ++i) {
                    g.drawString(this.aboutTexts[i + this.pageIndex * 4], ScreenUtils.centerX - 80, ScreenUtils.centerY - 41 + i * 22, 20);
                }

                this.game.fillRect(g, 4747456, ScreenUtils.centerX + 82, ScreenUtils.centerY - 36, 2, 89);
                this.game.fillRect(g, 10932478, ScreenUtils.centerX + 82, ScreenUtils.centerY - 36 + 90 / this.pageCount * this.pageIndex, 2, 8);
        }

    }

    private void updateState() {
        switch (this.state) {
            case 0:
                if(this.tick > 60) {
                    if(this.key == -6) {
                        this.frame = 0;
                        this.tick = -1;
                        this.game.soundLevel = 2;
                        this.game.musicCountdown = 0;
                        byte[] settings = new byte[3];
                        settings[0] = (byte)this.game.soundLevel;
                        settings[1] = (byte)this.game.gameSpeed;
                        settings[2] = (byte)this.game.playerLives;
                        this.game.setVolume(this.game.soundLevel);
                        this.game.writeRecordStore("tntsetup.sav", settings);
                        this.state = 600;
                    } else if(this.key == -7) {
                        this.frame = 0;
                        this.tick = -1;
                        this.game.musicCountdown = 0;
                        this.game.soundLevel = 0;
                        this.game.setVolume(this.game.soundLevel);
                        this.game.playSound(false, 11);
                        byte[] settings = new byte[3];
                        settings[0] = (byte)this.game.soundLevel;
                        settings[1] = (byte)this.game.gameSpeed;
                        settings[2] = (byte)this.game.playerLives;
                        this.game.writeRecordStore("tntsetup.sav", settings);
                        this.state = 600;
                    }
                }

                if(this.tick > 84 && this.ready) {
                }
                break;
            case 50:
                if(this.connection.getStatus() != 0) {
                    this.game.writeRecordStore("support.sav", new byte[]{0});
                    this.state = 51;
                }
                break;
            case 51:
                if(this.key == -5 || this.key == -6) {
                    this.connection = null;
                    this.frame = 0;
                    this.tick = -1;
                    this.game.playSound(true, 0);
                    this.game.musicCountdown = 0;
                    this.state = 600;
                }
                break;
            case 100:
                if(this.tick > 12 && this.ready) {
                    this.tick = -1;
                    this.frame = 0;
                    this.state = 1000;
                }
                break;
            case 600:
                this.key = this.mapKey(this.key);
                if(this.key == -5) {
                    this.game.musicStopped = 0;
                    this.game.requestSound(5, 1);
                    this.game.playMusic(true, 1);
                    this.state = 1000;
                    this.game.stopSound();
                    this.anyKeyImage = null;
                    this.titleImage = null;
                }
                break;
            case 1000:
                this.key = this.mapKey(this.key);
                if(this.cursorAnim > 2) {
                    this.cursorAnim = 0;
                } else if(this.cursorAnim > 0) {
                    ++this.cursorAnim;
                }

                if(this.key == -3) {
                    this.game.resetState();
                    this.game.playSound(false, 10);
                    --this.menuIndex;
                    if(this.menuIndex < 0) {
                        this.menuIndex = 5;
                    }

                    this.cursorAnim = 1;
                } else if(this.key == -4) {
                    this.game.resetState();
                    this.game.playSound(false, 10);
                    ++this.menuIndex;
                    if(this.menuIndex > 5) {
                        this.menuIndex = 0;
                    }

                    this.cursorAnim = 1;
                } else if(this.key == -5 || this.key == -6) {
                    this.game.resetState();
                    this.game.playSound(false, 11);
                    switch (this.menuIndex) {
                        case 0:
                            this.state = 2000;
                            this.selected = 0;
                            break;
                        case 1:
                            if(this.hasSave) {
                                this.game.startMode = 1;
                                this.selected = 1;
                                this.state = 2000;
                            } else {
                                this.selected = 1;
                                this.state = 2000;
                            }
                            break;
                        case 2:
                            this.game.musicStopped = 1;
                            this.game.stopMusic();
                            this.state = 4000;
                            break;
                        case 3:
                            this.state = 3000;
                            break;
                        case 4:
                            this.state = 6000;
                            break;
                        case 5:
                            GameCanvas.instance.exitGame();
                            break;
                        default:
                    }

                    if(this.state != 2000) {
                        if(this.state == 3000) {
                            this.page = 0;
                            this.helpPageCount = 14;
                            this.selected = 0;
                        } else if(this.state == 6000) {
                            this.pageIndex = 0;
                            this.pageCount = 7;
                            this.selected = 0;
                        } else {
                            this.selected = 0;
                        }
                    }
                }
                break;
            case 2000:
                this.key = this.mapKey(this.key);
                if(this.key == -5 || this.key == -6) {
                    if(this.selected == 0) {
                        this.game.playSound(false, 11);
                        this.game.startMode = 0;
                        this.selected = 0;
                        this.state = 2100;
                    } else if(this.selected == 1) {
                        this.game.playSound(false, 11);
                        if(this.hasSave) {
                            this.game.startMode = 1;
                            this.selected = 0;
                            this.state = 2100;
                        } else {
                            this.state = 2400;
                        }
                    } else if(this.selected == 2) {
                        this.game.playSound(false, 11);
                        this.state = 2200;
                    }
                } else if(this.key == -7) {
                    this.state = 1000;
                }
                break;
            case 2100:
                this.key = this.mapKey(this.key);
                if(this.key == -1) {
                    this.game.playSound(false, 10);
                    --this.selected;
                    if(this.selected < 0) {
                        this.selected = 1;
                    }
                } else if(this.key == -2) {
                    this.game.playSound(false, 10);
                    ++this.selected;
                    if(this.selected > 1) {
                        this.selected = 0;
                    }
                } else if(this.key == -5 || this.key == -6) {
                    this.game.playSound(false, 11);
                    this.tick = 0;
                    if(this.game.startMode == 0) {
                        if(this.hasSave) {
                            this.state = 2500;
                        } else {
                            this.state = 2600;
                        }
                    } else {
                        this.state = 2600;
                    }
                } else if(this.key == -7) {
                    if(this.game.startMode == 0) {
                        this.selected = 0;
                    } else {
                        this.selected = 1;
                    }

                    this.state = 2000;
                }
                break;
            case 2200:
                if(this.key == -5 || this.key == 53 || this.key == -6) {
                    this.game.playSound(false, 10);
                    this.connection = new ProtocolSession("203.0.113.14", "8005");
                    this.connection.startSession(3, "");
                    this.startTime = System.currentTimeMillis();
                    this.state = 2300;
                } else if(this.key == -7) {
                    this.state = 2000;
                }
                break;
            case 2300:
                //等待服务器应答，超过 30 秒视为连接失败
                if(System.currentTimeMillis() - this.startTime < 30000L) {
                    if(this.connection.getStatus() == 1) {
                        this.game.writeRecordStore("savedata.sav", this.connection.data);
                        this.connection = null;
                        this.hasSave = this.loadSave();
                        this.game.startMode = 1;
                        this.selected = 0;
                        this.state = 2100;
                    } else if(this.connection.getStatus() == -1) {
                        this.state = 2450;
                    } else if(this.connection.getStatus() == -2) {
                        this.state = 2400;
                    }
                } else {
                    this.connection.close();
                    this.connection = null;
                    this.state = 2450;
                }
                break;
            case 2400:
            case 2450:
                if(this.key == -7) {
                    this.connection = null;
                    this.state = 2000;
                }
                break;
            case 2500:
                if(this.key == -6) {
                    this.game.deleteRecordStore("savedata.sav");
                    this.game.recordStoreHelper.deleteStore("sjm");
                    this.state = 2600;
                } else if(this.key == -7) {
                    this.state = 2000;
                }
                break;
            case 2600:
                if(this.tick > 6) {
                    this.game.selectedHero = this.selected;
                    if(this.game.startMode == 0) {
                        this.game.screenState = this.game.stateIntro;
                    } else if(this.game.startMode == 1) {
                        this.game.screenState = this.game.statePlay;
                    }
                }
                break;
            case 3000:
                this.key = this.mapKey(this.key);
                if(this.key == -1) {
                    this.game.playSound(false, 10);
                    --this.page;
                    if(this.page < 0) {
                        this.page = this.helpPageCount - 1;
                    }
                } else if(this.key == -2) {
                    this.game.playSound(false, 10);
                    ++this.page;
                    if(this.page > this.helpPageCount - 1) {
                        this.page = 0;
                    }
                } else if(this.key == -7) {
                    this.state = 1000;
                }
                break;
            case 4000:
                this.key = this.mapKey(this.key);
                if(this.key == -1) {
                    this.game.playSound(false, 10);
                    --this.selected;
                    if(this.selected < 0) {
                        this.selected = 1;
                    }
                } else if(this.key == -2) {
                    this.game.playSound(false, 10);
                    ++this.selected;
                    if(this.selected > 1) {
                        this.selected = 0;
                    }
                } else if(this.key == -5 || this.key == -6) {
                    if(this.selected == 0) {
                        this.game.soundLevel = this.game.soundLevel == 2 ? 0 : 2;
                        this.game.setVolume(this.game.soundLevel);
                        this.game.playSound(false, 11);
                    } else if(this.selected == 1) {
                        this.game.playSound(false, 11);
                        ++this.game.gameSpeed;
                        if(this.game.gameSpeed > 3) {
                            this.game.gameSpeed = 0;
                        }
                        ScreenUtils.frameDelay = 110 - 20 * this.game.gameSpeed;
                    } else if(this.selected == 2) {
                        this.game.playSound(false, 11);
                        ++this.game.playerLives;
                        if(this.game.playerLives > 1) {
                            this.game.playerLives = 0;
                        }
                    }
                } else if(this.key == -7) {
                    //保存设置
                    byte[] settings = new byte[3];
                    settings[0] = (byte)this.game.soundLevel;
                    settings[1] = (byte)this.game.gameSpeed;
                    settings[2] = (byte)this.game.playerLives;
                    this.game.writeRecordStore("tntsetup.sav", settings);
                    this.state = 1000;
                    this.game.musicStopped = 0;
                    this.game.requestSound(5, 1);
                    this.game.playMusic(true, 1);
                }
                break;
            case 5000:
                this.key = this.mapKey(this.key);
                if(this.key == -5 || this.key == -6 || this.key == 53) {
                    GameCanvas.instance.exitGame();
                }
                break;
            case 5100:
                if(this.connection.getStatus() == 1) {
                    this.state = 5200;
                } else if(this.connection.getStatus() == -1) {
                    this.state = 5600;
                }
                break;
            case 5200:
            case 5400:
            case 5500:
                if(this.key == -5 || this.key == 53 || this.key == -6) {
                    this.connection = null;
                    this.state = 5000;
                }
                break;
            case 5300:
                if(this.connection.getStatus() == 1) {
                    this.state = 5400;
                } else if(this.connection.getStatus() == -1) {
                    this.state = 5600;
                }
                break;
            case 5600:
                if(this.key == -5 || this.key == 53 || this.key == -6) {
                    this.connection = null;
                    this.state = 5000;
                }
                break;
            case 6000:
            case 6100:
                this.key = this.mapKey(this.key);
                if(this.key == -1) {
                    this.game.playSound(false, 10);
                    --this.pageIndex;
                    if(this.pageIndex < 0) {
                        this.pageIndex = this.pageCount - 1;
                    }
                } else if(this.key == -2) {
                    this.game.playSound(false, 10);
                    ++this.pageIndex;
                    if(this.pageIndex > this.pageCount - 1) {
                        this.pageIndex = 0;
                    }
                } else if(this.key == -7) {
                    this.state = 1000;
                }
                break;
            default:
        }

        if(this.state >= 1000) {
            if(this.frame > 14) {
                this.frame = 0;
            } else {
                ++this.frame;
            }
        }

        if(this.tick > 999999) {
            this.tick = 0;
        } else {
            ++this.tick;
        }
    }

    public void run() {
        byte[] data = this.game.readResource("/txt/help.txt");
        this.helpTexts = this.game.parseStrings(data, 56);
        data = this.game.readResource("/txt/setup.txt");
        this.setupTexts = this.game.parseStrings(data, 12);
        data = this.game.readResource("/txt/menu.txt");
        this.menuTexts = this.game.parseStrings(data, 35 );
        data = null;
        this.hasSave = this.loadSave();
        this.ready = true;
    }

    private boolean loadSave() {
        boolean exists = false;
        if(this.game.recordStoreExists("savedata.sav")) {
            exists = true;
            byte[] data = this.game.readRecordStore("savedata.sav");
            this.saveSeconds = this.game.readInt(data, 720);
            this.hours = this.saveSeconds / 3600;
            this.minutes = (this.saveSeconds - 3600 * this.hours) / 60;
            this.seconds = (this.saveSeconds - 3600 * this.hours) % 60;
            this.levels[0] = this.game.readShort(data, 22);
            this.levels[1] = this.game.readShort(data, 66);

            for(int i = 0; i < 2; ++i) {
                if(this.levels[i] < 1) {
                    this.levels[i] = 1;
                }
            }
        }

        return exists;
    }

    private void drawBackground(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.game.fillRect(g, 57, 0, 135, ScreenUtils.screenWidth, ScreenUtils.screenHeight - 135);
        if(ScreenUtils.screenWidth >= 176) {
            int i;
            if(ScreenUtils.screenWidth < 240) {
                for(i = 0; i < 3; ++i) {
                    this.game.drawSprite(g, "ui", 1037 + i, ScreenUtils.centerX, i * 45, 17);
                }
            } else {
                for(i = 0; i < 3; ++i) {
                    this.game.drawSprite(g, "ui", 1037 + i, ScreenUtils.centerX, i * 80, 17);
                }
            }
        }
    }

    private void drawSelector(Graphics g, int selectedIndex, int count, int y) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if(this.state == 2000) {
            this.game.drawSprite(g, "ui", 973, ScreenUtils.centerX, y, 17);
        } else {
            for(int i = 0; i < count; ++i) {
                if(i != selectedIndex) {
                    this.game.drawSprite(g, "ui", 972, ScreenUtils.centerX, y + i * 18, 17);
                }
            }

            this.game.drawSprite(g, "ui", 973, ScreenUtils.centerX, y + selectedIndex * 18, 17);
        }

    }

    private void drawMenuPanel(Graphics g, int selectedIndex) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.drawBackground(g);
        this.game.drawPanel(g, ScreenUtils.centerY - 50, 100);
        this.drawSelector(g, selectedIndex, 1, ScreenUtils.centerY - 36);
        g.setColor(0);
        if(this.selected == 0) {
            g.drawString(this.menuTexts[0], ScreenUtils.centerX, ScreenUtils.centerY - 35, 17);
        }

        if(this.selected == 1) {
            g.drawString(this.menuTexts[1], ScreenUtils.centerX, ScreenUtils.centerY - 35, 17);
        }

        g.setColor(16777215);
        if(selectedIndex == 0) {
            g.drawString(this.menuTexts[3], ScreenUtils.centerX, ScreenUtils.centerY + 13, 17);
            g.drawString(this.menuTexts[4], ScreenUtils.centerX, ScreenUtils.centerY + 27, 17);
        } else if(selectedIndex == 1) {
            if(this.hasSave) {
                g.drawString(this.menuTexts[9], ScreenUtils.centerX, ScreenUtils.centerY + 13 - 10, 17);
                g.drawString(this.hours + " : " + this.minutes + " : " + this.seconds, ScreenUtils.centerX, ScreenUtils.centerY + 27 - 7, 17);
            } else {
                g.drawString(this.menuTexts[5], ScreenUtils.centerX, ScreenUtils.centerY + 13, 17);
                g.drawString(this.menuTexts[6], ScreenUtils.centerX, ScreenUtils.centerY + 27, 17);
            }
        } else if(selectedIndex == 2) {
            g.drawString(this.menuTexts[7], ScreenUtils.centerX, ScreenUtils.centerY + 13, 17);
            g.drawString(this.menuTexts[8], ScreenUtils.centerX, ScreenUtils.centerY + 27, 17);
        }

        this.game.drawSprite(g, "ui", 983, ScreenUtils.centerX, ScreenUtils.centerY + 42, 17);
    }

    private void drawPromptMenu(Graphics g, int selected) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawBackground(g);
        game.drawPanel(g, ScreenUtils.centerY - 60, 110);
        drawSelector(g, selected, 2, ScreenUtils.centerY - 37);

        g.setColor(0);
        for (int i = 0; i < 2; i++)
            g.drawString(menuTexts[17 + i], ScreenUtils.centerX, ScreenUtils.centerY - 36 + i * 16, 17);

        g.setColor(16777215);
        g.drawString(menuTexts[20], ScreenUtils.centerX - 50, ScreenUtils.centerY + 8, 20);
        g.drawString(menuTexts[21], ScreenUtils.centerX - 50, ScreenUtils.centerY + 21, 20);
        game.drawSprite(g, "ui", 983, ScreenUtils.centerX - 56, ScreenUtils.centerY + 42, 20);

    }
}
