package com.alnovik.transfer;

public final class R {
    private R() {}

    public static final class color {
        public static int gx_bg = 2131034285;
        public static int gx_card = 2131034286;
        public static int gx_ink = 2131034287;
        public static int gx_line = 2131034288;
        public static int gx_muted = 2131034289;
        public static int gx_ok = 2131034290;
        public static int gx_orange = 2131034291;
        public static int gx_orange_dark = 2131034292;
        public static int gx_warn = 2131034293;
        public static int ic_launcher_background = 2131034296;
        public static int ic_launcher_foreground = 2131034297;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165486;
        public static int ic_launcher_legacy = 2131165487;
        public static int bg_play_round = 2131165308;
        public static int bg_search = 2131165309;
        public static int bg_novel_float = 2131165307;
        public static int ic_novel_listen = 2131165495;
        public static int ic_play = 2131165497;
        public static int ic_pause = 2131165496;
        public static int gx_red_packet_bg = 2131165474;
        public static int gx_chat_bubble = 2131165473;
        public static int gx_red_packet_open_btn = 2131165475;
        private drawable() {}
    }

    public static final class id {
        public static int root = 2131232176;
        public static int adButton = 2131230802;
        public static int adHint = 2131230803;
        public static int heat = 2131231233;
        public static int btnRead = 2131230851;
        public static int btnSettings = 2131230853;
        public static int listHost = 2131231998;
        public static int content = 2131230891;
        public static int title = 2131232384;
        public static int scroller = 2131232195;
        public static int subtitle = 2131232334;
        public static int prompt = 2131232161;
        public static int input = 2131231252;
        public static int inputLayout = 2131231253;
        public static int primaryBtn = 2131232157;
        public static int body = 2131230834;
        public static int openBtn = 2131232111;
        public static int openHint = 2131232112;
        public static int openResult = 2131232113;
        public static int play = 2131232150;
        public static int name = 2131232073;
        public static int meta = 2131232038;
        public static int keyword = 2131231262;
        public static int searchInput = 2131232196;
        public static int btnSearch = 2131230852;
        public static int statusLine = 2131232325;
        public static int coinLine = 2131230884;
        public static int textScroll = 2131232365;
        public static int textArea = 2131232363;
        public static int pageBar = 2131232137;
        public static int btnPagePrev = 2131230850;
        public static int pageLabel = 2131232138;
        public static int btnPageNext = 2131230849;
        public static int btnFromPage = 2131230846;
        public static int readTabs = 2131232167;
        public static int shelfSearch = 2131232215;
        public static int reader = 2131232168;
        public static int btnBack = 2131230842;
        public static int btnCatalog = 2131230843;
        public static int btnFav = 2131230845;
        public static int btnSpeed = 2131230854;
        public static int speedBtn = 2131232302;
        public static int accountLine = 2131230773;
        public static int checkinBtn = 2131230876;
        public static int fillInviteBtn = 2131231200;
        public static int detailPanel = 2131230922;
        public static int detailBack = 2131230917;
        public static int detailTitle = 2131230923;
        public static int detailCover = 2131230919;
        public static int detailMeta = 2131230921;
        public static int favBtn = 2131231198;
        public static int detailIntro = 2131230920;
        public static int detailChapters = 2131230918;
        public static int playerContainer = 2131232152;
        public static int splashFrame = 2131232303;
        public static int cover = 2131230899;
        public static int fragmentContainer = 2131231216;
        public static int fromName = 2131231219;
        public static int copyInviteBtn = 2131230896;
        public static int dramaContainer = 2131231177;
        public static int nav_novel = 2131232079;
        public static int nav_welfare = 2131232082;
        public static int nav_mine = 2131232078;
        public static int bottomNav = 2131230837;
        public static int novelAdHost = 2131232102;
        public static int novelAdSlot = 2131232103;
        public static int novelAdCountdown = 2131232101;
        public static int listScroll = 2131232000;
        public static int userTitle = 2131232431;
        public static int userMeta = 2131232430;
        public static int levelLine = 2131231992;
        public static int menuList = 2131232035;

        public static int btnListen = 2131230848;
        public static int btnClear = 2131230844;
        public static int btnFull = 2131230847;
        public static int novelPlayer = 2131232104;
        public static int playerLayer = 2131232153;
        public static int novelPlayerToggle = 2131232107;
        public static int novelPlayerStop = 2131232105;
        public static int tabDrama = 2131232336;
        public static int nav_theater = 2131232081;
        public static int nav_game = 2131232075;
        public static int nav_riddle = 2131232080;
        public static int nav_history = 2131232076;
        public static int tabNovel = 2131232342;
        public static int tabWelfare = 2131232347;
        public static int tabMine = 2131232340;
        public static int tabHistory = 2131232339;
        public static int tabFav = 2131232337;
        public static int tabGame = 2131232338;
        public static int tabTheater = 2131232345;
        public static int tabRiddle = 2131232343;
        public static int tabWatch = 2131232346;
        public static int novelPlayerTitle = 2131232106;
        public static int chapterList = 2131230872;
        public static int options = 2131232128;
        public static int state = 2131232322;
        public static int actionBtn = 2131230775;
        public static int actionBtn2 = 2131230776;
        public static int unlockBox = 2131232427;
        public static int listenBar = 2131232002;
        public static int playBtn = 2131232151;
        public static int channelRow = 2131230871;
        public static int rankScroll = 2131232165;
        public static int rankRow = 2131232164;
        public static int categoryScroll = 2131230862;
        public static int categoryRow = 2131230861;
        public static int tabRow = 2131232344;
        public static int filterBtn = 2131231204;

        public static int finishScroll = 2131231206;
        public static int finishRow = 2131231205;
        public static int avatar = 2131230826;
        public static int rank = 2131232163;
        public static int packetCard = 2131232133;
        public static int packetTitle = 2131232136;
        public static int packetSub = 2131232135;
        public static int packetRemain = 2131232134;
        public static int levelsButton = 2131231993;
        public static int inviteCodeBig = 2131231255;
        public static int shareInviteBtn = 2131232212;
        public static int inviteHint = 2131231256;
        public static int shareBtn = 2131232211;
        public static int chatList = 2131230873;
        public static int estimateText = 2131231193;
        public static int fullscreenBtn = 2131231221;
        public static int groupTitle = 2131231228;
        private id() {}
    }

    public static final class layout {
        public static int activity_novel_read = 2131427360;
        public static int item_novel_book = 2131427453;
        public static int item_novel_chapter = 2131427454;
        public static int activity_drama_home = 2131427356;
        public static int fragment_novel = 2131427441;
        public static int fragment_theater = 2131427444;
        public static int fragment_welfare = 2131427445;
        public static int fragment_mine = 2131427440;
        public static int fragment_history = 2131427439;
        public static int fragment_simple = 2131427443;
        public static int item_drama_poster = 2131427450;
        public static int fragment_riddle = 2131427442;
        public static int activity_main = 2131427359;
        public static int activity_list = 2131427358;
        public static int item_drama_rank = 2131427451;
        public static int item_library = 2131427452;
        public static int dialog_red_packet_open = 2131427379;
        public static int item_chat_red_packet = 2131427448;
        public static int item_chat_text = 2131427449;
        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {}
    }

    public static final class string {
        public static int watch_today_fmt = 2131820959;
        public static int coin_fmt = 2131820591;
        public static int nav_novel = 2131820932;
        public static int nav_theater = 2131820934;
        public static int nav_welfare = 2131820935;
        public static int nav_mine = 2131820931;
        public static int nav_history = 2131820930;
        public static int app_name = 2131820572;
        public static int nav_game = 2131820929;
        public static int nav_riddle = 2131820933;
        public static int djx_drama_info = 2131820627;
        public static int djx_drama_history_info = 2131820625;
        public static int wx_mock_hint = 2131820960;
        private string() {}
    }

    public static final class style {
        public static int Theme_Guanxiang = 2131886658;
        public static int GxCard = 2131886385;
        public static int GxTab = 2131886386;
        public static int sig_base_theme = 2131887257;
        public static int sig_transparent_lang = 2131887262;
        public static int sig_transparent_style = 2131887263;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2132017152;
        public static int sigmob_provider_paths = 2132017156;
        public static int network_security_config = 2132017155;
        private xml() {}
    }
}
