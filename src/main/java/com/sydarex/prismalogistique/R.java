package com.sydarex.prismalogistique;

public final class R {

    public static final class color {
        public static int colorAccent = 2131034158;
        public static int colorAccent_01 = 2131034159;
        public static int colorAccentold = 2131034160;
        public static int colorErreur = 2131034161;
        public static int colorPrimary = 2131034162;
        public static int colorPrimaryDark = 2131034163;
        public static int colorPrimary_01 = 2131034164;
        public static int colorPrimaryold = 2131034165;
        public static int colorValidation = 2131034166;
        public static int ic_launcher_background = 2131034215;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_shape = 2131165272;
        public static int border_edittext = 2131165273;
        public static int btn_bg_add = 2131165274;
        public static int btn_bg_delete = 2131165275;
        public static int button_background = 2131165284;
        public static int circular_trick = 2131165285;
        public static int edit_text_background = 2131165291;
        public static int ic_add = 2131165292;
        public static int ic_add_blue = 2131165293;
        public static int ic_arrow_down = 2131165294;
        public static int ic_back = 2131165295;
        public static int ic_cancel = 2131165296;
        public static int ic_check = 2131165297;
        public static int ic_check_circle_outline = 2131165298;
        public static int ic_close = 2131165300;
        public static int ic_delete = 2131165301;
        public static int ic_key = 2131165302;
        public static int ic_launcher_foreground = 2131165304;
        public static int ic_menu = 2131165308;
        public static int ic_more = 2131165309;
        public static int ic_navigate_next = 2131165314;
        public static int ic_phonelink_setup = 2131165315;
        public static int ic_photo_camera = 2131165316;
        public static int ic_quit = 2131165317;
        public static int ic_search = 2131165318;
        public static int ic_undo = 2131165319;
        public static int scrollbar_thumb_vertical = 2131165361;
        public static int scrollbar_track_vertical = 2131165362;
        public static int spinner_background = 2131165363;
        public static int tablerow_selector = 2131165364;

        private drawable() {
        }
    }

    public static final class font {
        public static int poppins_regular = 2131230720;

        private font() {
        }
    }

    public static final class id {
        public static int action_progress_bar = 2131296324;
        public static int action_progress_cancel = 2131296325;
        public static int action_progress_status = 2131296326;
        public static int action_progress_title = 2131296327;
        public static int action_validation_multiple = 2131296329;
        public static int bouton_supprimer_photo = 2131296360;
        public static int btnAnnulationNewLicence = 2131296361;
        public static int btnScanCamera = 2131296362;
        public static int btnValidationLicence = 2131296363;
        public static int btnValidationNewLicence = 2131296364;
        public static int btn_add = 2131296365;
        public static int btn_back = 2131296366;
        public static int btn_connexion = 2131296367;
        public static int btn_connexion_societe = 2131296368;
        public static int btn_delete = 2131296369;
        public static int btn_quit = 2131296370;
        public static int btn_sign_in = 2131296371;
        public static int buttonCancel = 2131296372;
        public static int buttonClear = 2131296373;
        public static int buttonSave = 2131296375;
        public static int canvasLayout = 2131296380;
        public static int carview_menu = 2131296382;
        public static int content_main = 2131296412;
        public static int cp_bg_view = 2131296418;
        public static int cp_cardview = 2131296419;
        public static int cp_pbar = 2131296420;
        public static int cp_title = 2131296421;
        public static int cp_view = 2131296422;
        public static int drawer_layout = 2131296455;
        public static int et_password = 2131296472;
        public static int frameLayout = 2131296491;
        public static int image_menu = 2131296515;
        public static int image_photo_prise = 2131296516;
        public static int label = 2131296530;
        public static int label_licence = 2131296531;
        public static int label_new_licence = 2131296532;
        public static int ll_recyclerview = 2131296543;
        public static int nestedscrollview = 2131296609;
        public static int recyclerView_sous_menu = 2131296646;
        public static int recycler_photos_prises = 2131296647;
        public static int rv_menu = 2131296655;
        public static int scan = 2131296660;
        public static int spinner = 2131296697;
        public static int spinner_cle = 2131296698;
        public static int spinner_societe = 2131296699;
        public static int textView2 = 2131296747;
        public static int textViewou = 2131296748;
        public static int textViewou1 = 2131296749;
        public static int textViewou2 = 2131296750;
        public static int text_licence = 2131296754;
        public static int text_menu = 2131296755;
        public static int text_new_licence = 2131296756;
        public static int text_photo_prise = 2131296757;
        public static int toolbar = 2131296769;
        public static int tv_change_societe = 2131296781;
        public static int tv_name = 2131296782;
        public static int tv_name_module = 2131296783;
        public static int tv_name_user = 2131296784;
        public static int tv_societe = 2131296785;
        public static int tv_title_cle = 2131296786;
        public static int tv_title_societe = 2131296787;
        public static int tv_version = 2131296788;
        public static int tv_welcome = 2131296789;
        public static int txt_recyclerview = 2131296790;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_dynamic = 2131492892;
        public static int activity_gestion_cel_identification = 2131492893;
        public static int activity_main = 2131492894;
        public static int dialog_action_progress = 2131492911;
        public static int dialog_erreur = 2131492912;
        public static int dialog_licence = 2131492913;
        public static int dialog_new_licence = 2131492914;
        public static int dialog_photos_prises = 2131492915;
        public static int fragment_authentification = 2131492916;
        public static int fragment_menu = 2131492917;
        public static int fragment_signature = 2131492918;
        public static int fragment_societe = 2131492919;
        public static int fragment_sous_menu = 2131492920;
        public static int header = 2131492921;
        public static int item_recyclerview = 2131492922;
        public static int items_menu = 2131492923;
        public static int items_photo_prise = 2131492924;
        public static int progress_bar = 2131492988;
        public static int progress_bar_update = 2131492989;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_dynamic = 2131558402;
        public static int menu_multiselectionrecyclerview = 2131558403;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int baltimore = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static int action_back = 2131820571;
        public static int action_close = 2131820572;
        public static int action_key = 2131820573;
        public static int action_mode = 2131820574;
        public static int action_progress_cancel = 2131820575;
        public static int action_progress_cancelled = 2131820576;
        public static int action_progress_cancelling = 2131820577;
        public static int action_progress_default_step = 2131820578;
        public static int action_progress_default_title = 2131820579;
        public static int action_progress_loading = 2131820580;
        public static int action_progress_network_restored = 2131820581;
        public static int action_progress_saving = 2131820582;
        public static int action_progress_waiting_network = 2131820583;
        public static int action_progress_waiting_network_detail = 2131820584;
        public static int action_scan = 2131820585;
        public static int activity_intent_filter_action = 2131820586;
        public static int app_name = 2131820588;
        public static int datawedge_intent_key_data = 2131820598;
        public static int datawedge_intent_key_data_legacy = 2131820599;
        public static int datawedge_intent_key_label_type = 2131820600;
        public static int datawedge_intent_key_label_type_legacy = 2131820601;
        public static int datawedge_intent_key_source = 2131820602;
        public static int datawedge_intent_key_source_legacy = 2131820603;
        public static int hello_blank_fragment = 2131820609;
        public static int key_titre = 2131820613;
        public static int licence_erreur = 2131820624;
        public static int licence_text = 2131820625;
        public static int licence_titre = 2131820626;
        public static int menu_item_validation_multiple = 2131820662;
        public static int mode_titre = 2131820663;
        public static int mot_de_passe_hint_text = 2131820664;
        public static int navigation_drawer_close = 2131820701;
        public static int navigation_drawer_open = 2131820702;
        public static int radiobutton_mode_1 = 2131820708;
        public static int radiobutton_mode_2 = 2131820709;
        public static int text_annuler = 2131820712;
        public static int text_choisir = 2131820713;
        public static int text_connexion = 2131820714;
        public static int text_no_reseau = 2131820715;
        public static int text_no_reseau_detail = 2131820716;
        public static int text_valider = 2131820717;
        public static int text_version = 2131820718;
        public static int txt_effacer = 2131820719;
        public static int txt_module_dispo = 2131820720;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886088;
        public static int AppThemeDynamique = 2131886090;
        public static int AppTheme_NoActionBar = 2131886089;
        public static int CustomProgressBarTheme = 2131886355;
        public static int DrawerArrowStyle = 2131886356;

        private style() {
        }
    }

    public static final class xml {
        public static int file_provider_paths = 2132017152;
        public static int network_security_config = 2132017153;
        public static int provider_path = 2132017154;

        private xml() {
        }
    }

    private R() {
    }
}
