package com.belnofen.office.android;

public final class R {

    private R() {}

    public static final class layout {

        private layout() {}

        public static int activity_main = 2131427360;
        public static int activity_preview = 2131427362;
        public static int activity_simple_edit = 2131427364;
        public static int activity_edit = 2131427358;
        public static int activity_office_to_pdf = 2131427361;
        public static int activity_about = 2131427356;
        public static int activity_image_watermark = 2131427359;
        public static int activity_document_info = 2131427357;
        public static int activity_privacy = 2131427363;
        public static int activity_splash = 2131427365;
        public static int fragment_home = 2131427382;
        public static int fragment_tools = 2131427384;
        public static int fragment_settings = 2131427383;
        public static int item_recent = 2131427388;
        public static int item_pdf_page = 2131427387;
    }

    public static final class menu {

        private menu() {}

        public static int menu_home = 2131558402;
        public static int menu_preview = 2131558403;
        public static int menu_simple_edit = 2131558404;
        public static int menu_edit = 2131558401;
        public static int menu_bottom_nav = 2131558400;
    }

    public static final class id {

        private id() {}

        public static int toolbar = 2131231276;
        public static int subtitle = 2131231230;
        public static int recentList = 2131231149;
        public static int emptyView = 2131230945;
        public static int fab = 2131230954;
        public static int tabHome = 2131231234;
        public static int tabTools = 2131231237;
        public static int tabSettings = 2131231236;
        public static int dialOverlay = 2131230918;
        public static int iconHome = 2131230989;
        public static int labelHome = 2131231008;
        public static int iconTools = 2131230991;
        public static int labelTools = 2131231010;
        public static int iconSettings = 2131230990;
        public static int labelSettings = 2131231009;
        public static int pdfList = 2131231133;
        public static int pdfScroll = 2131231134;
        public static int pageImage = 2131231124;
        public static int slideNext = 2131231200;
        public static int slidePrev = 2131231201;
        public static int slideBar = 2131231198;
        public static int slideLabel = 2131231199;
        public static int menu = 2131231049;
        public static int progress = 2131231142;
        public static int errorText = 2131230950;
        public static int cellBar = 2131230866;
        public static int cellRef = 2131230869;
        public static int cellValue = 2131230870;
        public static int cellOk = 2131230868;
        public static int cellBarDivider = 2131230867;
        public static int bottomBar = 2131230839;
        public static int btnSave = 2131230858;
        public static int webView = 2131231330;
        public static int btnBold = 2131230847;
        public static int btnItalic = 2131230855;
        public static int btnUnderline = 2131230859;
        public static int btnColor = 2131230849;
        public static int btnHighlight = 2131230853;
        public static int btnAlignLeft = 2131230845;
        public static int btnAlignCenter = 2131230844;
        public static int btnAlignRight = 2131230846;
        public static int btnFontSmall = 2131230852;
        public static int btnFontLarge = 2131230851;
        public static int btnClear = 2131230848;
        public static int btnInsert = 2131230854;
        public static int btnRemove = 2131230857;
        public static int scroll = 2131231169;
        public static int btnDelete = 2131230850;
        public static int btnUndo = 2131230860;
        public static int btnRedo = 2131230856;
        public static int readHint = 2131231148;
        public static int markup = 2131231023;
        public static int detailList = 2131230917;
        public static int warningText = 2131231329;


        public static int action_redo = 2131230799;
        public static int action_undo = 2131230808;
        public static int action_delete = 2131230782;
        public static int action_insert = 2131230791;
        public static int action_extract_pages = 2131230787;
        public static int action_texts = 2131230807;
        public static int action_images = 2131230789;
        public static int action_save_as = 2131230801;
        public static int action_word = 2131230810;
        public static int action_excel_to_pdf = 2131230786;
        public static int action_ppt_to_pdf = 2131230797;
        public static int action_search = 2131230802;
        public static int action_save = 2131230800;
        public static int action_info = 2131230790;
        public static int action_edit = 2131230784;
        public static int action_split = 2131230804;
        public static int action_struct = 2131230805;
        public static int action_encrypt = 2131230785;
        public static int action_present = 2131230798;
        public static int action_word_to_pdf = 2131230811;
        public static int action_watermark = 2131230809;
        public static int action_share = 2131230803;
        public static int action_clear = 2131230778;
        public static int action_clear_recent = 2131230779;
        public static int group_doc = 2131230978;
        public static int container = 2131230892;
        public static int content = 2131230893;
        public static int status = 2131231225;
        public static int type = 2131231312;
        public static int name = 2131231084;
        public static int icon = 2131230988;
        public static int tab_home = 2131231238;
        public static int tab_tools = 2131231240;
        public static int tab_settings = 2131231239;
        public static int swGrid = 2131231232;
        public static int swNight = 2131231233;
        public static int rowAbout = 2131231158;
        public static int rowClear = 2131231159;
        public static int rowPrivacy = 2131231162;
        public static int rowLimit = 2131231160;
        public static int rowPremium = 2131231161;
        public static int sectionMembership = 2131231184;
        public static int version = 2131231319;
        public static int toolList = 2131231275;
        public static int typeIcon = 2131231313;
        public static int title = 2131231271;
        public static int adContainer = 2131230814;

    }

    public static final class string {

        private string() {}

        public static int app_name = 2131820584;
        public static int app_subtitle = 2131820585;
        public static int splash_subtitle = 2131820892;
        public static int recent_empty = 2131820855;
        public static int cell_value_hint = 2131820602;
        public static int apply_value = 2131820587;
        public static int select_cell_first = 2131820885;
        public static int search = 2131820869;
        public static int search_next = 2131820872;
        public static int add_paragraph = 2131820579;
        public static int insert_paragraph = 2131820661;
        public static int delete_paragraph = 2131820615;
        public static int delete_paragraph_denied = 2131820616;
        public static int new_doc_created = 2131820772;
        public static int new_doc_failed = 2131820774;
        public static int empty_title = 2131820641;
        public static int empty_hint = 2131820640;
        public static int edit_text_box = 2131820639;
        public static int text_box_empty = 2131820899;
        public static int text_boxes = 2131820900;
        public static int word_to_pdf_done = 2131820951;
        public static int search_prev = 2131820873;
        public static int open = 2131820785;
        public static int open_document = 2131820786;
        public static int item_menu = 2131820664;
        public static int expand = 2131820644;
        public static int insert_row_above = 2131820662;
        public static int insert_row_below = 2131820663;
        public static int insert_col_left = 2131820659;
        public static int insert_col_right = 2131820660;
        public static int delete_row = 2131820617;
        public static int delete_col = 2131820614;
        public static int saved_copy = 2131820866;
        public static int write_failed = 2131820957;
        public static int edit_docx_only = 2131820638;
        public static int saved_original = 2131820868;
        public static int share = 2131820888;
        public static int share_failed = 2131820889;
        public static int search_hint = 2131820870;
        public static int collapse = 2131820612;
        public static int row_column = 2131820860;
        public static int keep_editing = 2131820666;
        public static int close = 2131820611;
        public static int write_failed_message = 2131820958;
        public static int new_doc_text = 2131820778;
        public static int new_doc_word = 2131820779;
        public static int new_doc_excel = 2131820773;
        public static int new_doc_ppt = 2131820776;
        public static int new_doc_open = 2131820775;
        public static int new_doc_sheet_title = 2131820777;
        public static int word_to_pdf_subtitle = 2131820955;
        public static int word_to_pdf_hint = 2131820953;
        public static int word_to_pdf_working = 2131820956;
        public static int word_to_pdf_failed = 2131820952;
        public static int word_to_pdf_saved = 2131820954;
        public static int office_to_pdf_done = 2131820784;
        public static int save_as = 2131820863;
        public static int tool_word_to_pdf_title = 2131820931;
        public static int tool_word_to_pdf_desc = 2131820930;
        public static int present = 2131820844;
        public static int present_hint = 2131820845;
        public static int present_only_slides = 2131820846;
        public static int redo = 2131820856;
        public static int format_bold = 2131820650;
        public static int redo_short = 2131820857;
        public static int format_italic = 2131820651;
        public static int undo = 2131820933;
        public static int format_underline = 2131820654;
        public static int undo_short = 2131820934;
        public static int about_intro = 2131820575;
        public static int save = 2131820862;
        public static int text_color = 2131820901;
        public static int text_highlight = 2131820902;
        public static int no_text_box = 2131820783;
        public static int goto_page = 2131820655;
        public static int page_jump = 2131820791;
        public static int page_jump_hint = 2131820792;
        public static int no_changes = 2131820782;
        public static int discard_title = 2131820624;
        public static int discard_message = 2131820623;
        public static int discard = 2131820622;
        public static int about = 2131820571;
        public static int about_features = 2131820574;
        public static int about_ads = 2131820572;
        public static int about_version = 2131820577;
        public static int about_license = 2131820576;
        public static int clear_recent = 2131820608;
        public static int clear_recent_confirm = 2131820609;
        public static int settings = 2131820886;
        public static int night_mode = 2131820781;
        public static int switch_to_grid = 2131820894;
        public static int privacy_policy = 2131820853;
        public static int privacy_policy_content = 2131820854;
        public static int tab_home = 2131820896;
        public static int tab_tools = 2131820898;
        public static int tab_settings = 2131820897;
        public static int switch_to_list = 2131820895;
        public static int grid_view = 2131820656;
        public static int list_view = 2131820667;
        public static int pref_grid = 2131820818;
        public static int pref_grid_hint = 2131820819;
        public static int pref_night = 2131820820;
        public static int pref_night_hint = 2131820821;
        public static int pref_recent_limit = 2131820822;
        public static int pref_recent_limit_value = 2131820823;
        public static int section_appearance = 2131820878;
        public static int section_data = 2131820880;
        public static int section_about = 2131820877;
        public static int settings_subtitle = 2131820887;
        public static int dial_open = 2131820618;
        public static int dial_text = 2131820621;
        public static int dial_sheet = 2131820619;
        public static int dial_slides = 2131820620;
        public static int menu_doc_info = 2131820708;
        public static int doc_info_title = 2131820634;
        public static int doc_info_loading = 2131820627;
        public static int doc_info_unreadable = 2131820636;
        public static int doc_info_subtitle = 2131820633;
        public static int doc_info_section_detail = 2131820631;
        public static int doc_info_type_value = 2131820635;
        public static int doc_info_name = 2131820630;
        public static int doc_info_size = 2131820632;
        public static int doc_info_modified = 2131820629;
        public static int doc_info_created = 2131820625;
        public static int doc_info_location = 2131820628;
        public static int doc_info_fingerprint = 2131820626;
        public static int remove_from_list = 2131820858;
        public static int pdf_tools = 2131820815;
        public static int pdf_tools_subtitle = 2131820816;
        public static int tool_extract_hint = 2131820908;
        public static int pdf_tool_done = 2131820812;
        public static int tools_subtitle_unlock = 2131820932;
        public static int tool_extract_title = 2131820909;
        public static int tool_extract_desc = 2131820907;
        public static int tool_excel_to_pdf_title = 2131820906;
        public static int tool_excel_to_pdf_desc = 2131820905;
        public static int tool_split_desc = 2131820924;
        public static int tool_merge_desc = 2131820914;
        public static int pdf_split_done = 2131820810;
        public static int premium_buy = 2131820826;
        public static int cancel = 2131820601;
        public static int premium_activated = 2131820825;
        public static int premium_title = 2131820842;
        public static int premium_message_offer = 2131820834;
        public static int premium_message_offer_price = 2131820835;
        public static int premium_message_active = 2131820833;
        public static int premium_price = 2131820837;
        public static int premium_buy_with_price = 2131820827;
        public static int premium_restore = 2131820839;
        public static int premium_later = 2131820832;
        public static int premium_recheck = 2131820838;
        public static int row_premium = 2131820861;
        public static int premium_title_active = 2131820843;
        public static int tool_pdf_to_word_title = 2131820919;
        public static int tool_pdf_to_word_desc = 2131820918;
        public static int tool_image_title = 2131820911;
        public static int tool_image_desc = 2131820910;
        public static int section_convert = 2131820879;
        public static int section_watermark = 2131820884;
        public static int section_pdf_process = 2131820882;
        public static int section_pdf_security = 2131820883;
        public static int tool_pdf_to_image_title = 2131820917;
        public static int tool_pdf_to_image_desc = 2131820916;
        public static int tool_split_title = 2131820925;
        public static int tool_merge_title = 2131820915;
        public static int section_membership = 2131820881;
        public static int print = 2131820848;
        public static int prev_page = 2131820847;
        public static int next_page = 2131820780;
        public static int zoom_in = 2131820959;
        public static int zoom_out = 2131820960;
        public static int rewarded_needed = 2131820859;
        public static int privacy_ads_title = 2131820852;
        public static int privacy_ads_message = 2131820851;
        public static int privacy_ads_agree = 2131820849;
        public static int privacy_ads_decline = 2131820850;
        public static int ad_pass_granted = 2131820578;
        public static int fit_width = 2131820649;
        public static int unwatermark_brush_hint = 2131820937;
        public static int unwatermark_mode_tap = 2131820943;
        public static int unwatermark_undo = 2131820949;
        public static int unwatermark_clear = 2131820938;
        public static int unwatermark_need_marks = 2131820944;
        public static int unwatermark_saved = 2131820948;
        public static int unwatermark_done = 2131820939;
        public static int unwatermark_mode_rect = 2131820942;
        public static int unwatermark_mode_brush = 2131820941;
        public static int unwatermark_apply = 2131820935;
        public static int unwatermark_empty = 2131820940;
        public static int unwatermark_apply_first = 2131820936;
        public static int unwatermark_no_image = 2131820945;
        public static int unwatermark_undo_done = 2131820950;
        public static int unwatermark_pdf_toast = 2131820947;
        public static int unwatermark_pdf_done = 2131820946;
        public static int tool_unwatermark_short = 2131820926;
        public static int premium_code_title = 2131820830;
        public static int premium_code_hint = 2131820828;
        public static int premium_code_invalid = 2131820829;
        public static int premium_activate = 2131820824;
        public static int premium_forever = 2131820831;
        public static int overwrite_title = 2131820790;
        public static int overwrite_message = 2131820788;
        public static int overwrite_message_detailed = 2131820789;
        public static int saved_copy_message = 2131820867;
        public static int pdf_password_required = 2131820807;
        public static int pdf_password_checking = 2131820802;
        public static int pdf_password_wrong = 2131820809;
        public static int pdf_password_input_hint = 2131820803;
        public static int clear = 2131820606;
        public static int tool_encrypt_title = 2131820904;
        public static int tool_decrypt_title = 2131820903;
        public static int tool_watermark_title = 2131820929;
        public static int tool_watermark_desc = 2131820927;
        public static int tool_watermark_hint = 2131820928;
        public static int tool_image_unwatermark_title = 2131820913;
        public static int extract_pages = 2131820646;
        public static int align_left = 2131820581;
        public static int align_center = 2131820580;
        public static int align_right = 2131820582;
        public static int format_smaller = 2131820653;
        public static int format_larger = 2131820652;
        public static int clear_format = 2131820607;
        public static int pdf_image_done = 2131820801;
        public static int save_copy = 2131820864;
        public static int pdf_watermark_message = 2131820817;
        public static int pdf_encrypt_message = 2131820799;
        public static int pdf_decrypt_message = 2131820798;

        public static int pdf_extract_message = 2131820800;

        public static int pdf_password_needed_title = 2131820806;
        public static int pdf_password_needed_subtitle = 2131820805;
        public static int pdf_password_needed_message = 2131820804;

        public static int pdf_tool_failed = 2131820814;
        public static int pdf_tool_done_message = 2131820813;
        public static int more_pdf_tools = 2131820709;
        public static int edit = 2131820637;
        public static int pdf_password_set_hint = 2131820808;
        public static int premium_nothing_to_restore = 2131820836;
        public static int premium_restore_link = 2131820840;
        public static int premium_restored = 2131820841;

        public static int tool_pdf_unwatermark_title = 2131820921;
        public static int tool_pdf_unwatermark_desc = 2131820920;

        public static int outline = 2131820787;
        public static int tool_image_unwatermark_desc = 2131820912;

        public static int confirm = 2131820613;

        public static int about_ads_title = 2131820573;

        public static int pdf_to_word_done = 2131820811;
        public static int tool_ppt_to_pdf_title = 2131820923;
        public static int tool_ppt_to_pdf_desc = 2131820922;

        public static int save_failed = 2131820865;
    }

    public static final class color {

        private color() {}

        public static int primary = 2131034868;
        public static int primary_dark = 2131034870;
        public static int secondary = 2131034881;
        public static int background = 2131034141;
        public static int surface = 2131034886;
        public static int surface_variant = 2131034891;
        public static int on_primary_container = 2131034864;
        public static int text_primary = 2131034902;
        public static int text_secondary = 2131034903;
        public static int warn_bg = 2131034906;
        public static int warn_text = 2131034908;
        public static int popup_stroke = 2131034867;
        public static int surface_container = 2131034887;
        public static int surface_container_high = 2131034888;
        public static int surface_container_highest = 2131034889;
        public static int surface_container_low = 2131034890;
        public static int primary_container = 2131034869;
        public static int bottom_nav_tint = 2131034146;
        public static int outline = 2131034865;
        public static int outline_strong = 2131034866;
        public static int switch_track = 2131034900;
        public static int switch_thumb = 2131034892;
        public static int switch_track_tint = 2131034901;
        public static int switch_thumb_tint = 2131034899;
        public static int dialog_input_stroke = 2131034199;
        public static int warn_border = 2131034907;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background = 2131165343;
        public static int ic_launcher_foreground = 2131165344;
        public static int ic_app = 2131165326;
        public static int bg_splash = 2131165310;
        public static int bg_splash_gradient = 2131165311;
        public static int ic_tab_home = 2131165355;
        public static int ic_tab_tools = 2131165357;
        public static int ic_tab_settings = 2131165356;
        public static int bg_tool_item = 2131165312;
        public static int ic_tool_extract = 2131165361;
        public static int ic_tool_split = 2131165369;
        public static int ic_tool_merge = 2131165364;
        public static int ic_tool_word_to_pdf = 2131165371;
        public static int ic_tool_excel_to_pdf = 2131165360;
        public static int ic_tool_encrypt = 2131165359;
        public static int ic_tool_decrypt = 2131165358;
        public static int ic_tool_watermark = 2131165370;
        public static int ic_type_pdf = 2131165375;
        public static int ic_type_word = 2131165378;
        public static int ic_type_excel = 2131165372;
        public static int ic_type_ppt = 2131165376;
        public static int ic_type_image = 2131165373;
        public static int ic_type_text = 2131165377;
        public static int ic_type_other = 2131165374;
        public static int ic_fab_add = 2131165341;
        public static int ic_launcher_monochrome = 2131165345;
        public static int ic_tool_ppt_to_pdf = 2131165368;
        public static int logo_mark = 2131165384;
        public static int ic_view_grid = 2131165379;
        public static int ic_view_list = 2131165380;
        public static int illustration_empty = 2131165381;
        public static int ic_more_vert = 2131165349;
        public static int ic_dial_open = 2131165339;
        public static int bg_dial_label = 2131165307;
        public static int bg_dial_bubble = 2131165306;
        public static int ic_chevron = 2131165336;
        public static int ic_check = 2131165335;
        public static int ic_dial_text = 2131165340;
        public static int ic_caret_up = 2131165334;
        public static int bg_caret_card = 2131165305;
        public static int bg_dialog_input = 2131165308;
        public static int ic_tool_pdf_unwatermark = 2131165367;
        public static int ic_tool_image_unwatermark = 2131165363;
        public static int ic_tool_pdf_to_word = 2131165366;
        public static int ic_tool_image_to_pdf = 2131165362;
        public static int ic_tool_pdf_to_image = 2131165365;
        public static int bg_group_header = 2131165309;
    }

    public static final class style {

        private style() {}

        public static int Theme_OneOffice = 2131886730;
        public static int Theme_OneOffice_Splash = 2131886731;
        public static int TextAppearance_OneOffice_ToolbarTitle = 2131886624;
        public static int TextAppearance_OneOffice_ToolbarSubtitle = 2131886623;
        public static int TextAppearance_OneOffice_BottomNav = 2131886619;
        public static int TextAppearance_OneOffice_BottomNav_Active = 2131886620;
        public static int Widget_OneOffice_DialogTitle = 2131887226;
        public static int TextAppearance_OneOffice_DialogTitle = 2131886622;
        public static int Widget_OneOffice_DialogBody = 2131887223;
        public static int TextAppearance_OneOffice_DialogBody = 2131886621;
        public static int Widget_OneOffice_DialogButton = 2131887224;
        public static int Widget_OneOffice_DialogButton_Neutral = 2131887225;
        public static int ThemeOverlay_OneOffice_AlertDialog = 2131886846;
        public static int Widget_OneOffice_TabIcon = 2131887228;
        public static int Widget_OneOffice_TabItem = 2131887229;
        public static int Widget_OneOffice_TabLabel = 2131887230;
        public static int ShapeAppearance_OneOffice_FabCircle = 2131886480;
        public static int Widget_OneOffice_DialogTitlePanel = 2131887227;
        public static int ShapeAppearance_OneOffice_Dialog = 2131886479;
    }

    public static final class dimen {

        private dimen() {}

        public static int m3_alert_dialog_action_bottom_padding = 2131099805;
        public static int m3_alert_dialog_action_top_padding = 2131099806;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class xml {

        private xml() {}

        public static int file_paths = 2132017152;
        public static int pangle_file_paths = 2132017153;
    }
}
