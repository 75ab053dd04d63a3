package game.FinalKarate;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int item01=0x7f070000;
        public static final int item02=0x7f070001;
        public static final int item03=0x7f070002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int game_menu=0x7f060000;
    }
    public static final class raw {
        public static final int hit=0x7f040000;
        public static final int hit2=0x7f040001;
        public static final int kick=0x7f040002;
        public static final int punch=0x7f040003;
    }
    public static final class string {
        public static final int abort_game=0x7f050004;
        public static final int abort_request=0x7f050005;
        public static final int app_name=0x7f050003;
        public static final int close_error=0x7f05001a;
        public static final int done=0x7f050011;
        public static final int eula_accept=0x7f050014;
        public static final int eula_refuse=0x7f050015;
        public static final int eula_title=0x7f050013;
        public static final int fatal_error=0x7f050016;
        public static final int gameover=0x7f05000e;
        public static final int getready=0x7f05000c;
        public static final int hello=0x7f050002;
        public static final int highscores=0x7f050009;
        public static final int insertname=0x7f05000b;
        public static final int lang=0x7f05001b;
        public static final int memory_error=0x7f050017;
        public static final int memory_warning=0x7f050019;
        public static final int no=0x7f050007;
        public static final int noentry=0x7f050008;
        public static final int pause=0x7f050010;
        public static final int pause_game=0x7f050001;
        public static final int player=0x7f050012;
        public static final int selnumopps=0x7f05000a;
        public static final int simplyMode=0x7f050000;
        public static final int timesup=0x7f05000d;
        public static final int warning_error=0x7f050018;
        public static final int welldone=0x7f05000f;
        public static final int yes=0x7f050006;
    }
}
