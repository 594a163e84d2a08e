package it.ixdevex.timcloud;

public final class R {
    public static final class styleable {
        /**
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #AppTheme_actionbarCompatItemHomeStyle it.ixdevex.timcloud:actionbarCompatItemHomeStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #AppTheme_actionbarCompatItemStyle it.ixdevex.timcloud:actionbarCompatItemStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #AppTheme_actionbarCompatProgressIndicatorStyle it.ixdevex.timcloud:actionbarCompatProgressIndicatorStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #AppTheme_actionbarCompatTitleStyle it.ixdevex.timcloud:actionbarCompatTitleStyle}</code></td><td></td></tr>
           </table>
           @see #AppTheme_actionbarCompatItemHomeStyle
           @see #AppTheme_actionbarCompatItemStyle
           @see #AppTheme_actionbarCompatProgressIndicatorStyle
           @see #AppTheme_actionbarCompatTitleStyle
         */
        public static final int[] AppTheme = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        /**
          <p>This symbol is the offset where the actionbarCompatItemHomeStyle
          attribute's value can be found in the {@link #AppTheme} array.
          @attr name it.ixdevex.timcloud:actionbarCompatItemHomeStyle
        */
        public static final int AppTheme_actionbarCompatItemHomeStyle = 2;
        /**
          <p>This symbol is the offset where the actionbarCompatItemStyle
          attribute's value can be found in the {@link #AppTheme} array.
          @attr name it.ixdevex.timcloud:actionbarCompatItemStyle
        */
        public static final int AppTheme_actionbarCompatItemStyle = 1;
        /**
          <p>This symbol is the offset where the actionbarCompatProgressIndicatorStyle
          attribute's value can be found in the {@link #AppTheme} array.
          @attr name it.ixdevex.timcloud:actionbarCompatProgressIndicatorStyle
        */
        public static final int AppTheme_actionbarCompatProgressIndicatorStyle = 3;
        /**
          <p>This symbol is the offset where the actionbarCompatTitleStyle
          attribute's value can be found in the {@link #AppTheme} array.
          @attr name it.ixdevex.timcloud:actionbarCompatTitleStyle
        */
        public static final int AppTheme_actionbarCompatTitleStyle = 0;
        /**
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #BezelImageView_borderDrawable it.ixdevex.timcloud:borderDrawable}</code></td><td></td></tr>
           <tr><td><code>{@link #BezelImageView_maskDrawable it.ixdevex.timcloud:maskDrawable}</code></td><td></td></tr>
           </table>
           @see #BezelImageView_borderDrawable
           @see #BezelImageView_maskDrawable
         */
        public static final int[] BezelImageView = {
            0x7f010004, 0x7f010005
        };
        /**
          <p>This symbol is the offset where the borderDrawable
          attribute's value can be found in the {@link #BezelImageView} array.
          @attr name it.ixdevex.timcloud:borderDrawable
        */
        public static final int BezelImageView_borderDrawable = 1;
        /**
          <p>This symbol is the offset where the maskDrawable
          attribute's value can be found in the {@link #BezelImageView} array.
          @attr name it.ixdevex.timcloud:maskDrawable
        */
        public static final int BezelImageView_maskDrawable = 0;
        /**
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #Gallery_android_galleryItemBackground android:galleryItemBackground}</code></td><td></td></tr>
           </table>
           @see #Gallery_android_galleryItemBackground
         */
        public static final int[] Gallery = {
            0x0101004c
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#galleryItemBackground}
          attribute's value can be found in the {@link #Gallery} array.

          @attr name android:galleryItemBackground
        */
        public static final int Gallery_android_galleryItemBackground = 0;
    }

    public static final class xml {
        public static final int account_preferences=0x7f050000;

        public static final int appwidget_info=0x7f050001;

        public static final int ascolta_detail_selector=0x7f050002;

        public static final int audio_row_button_elem=0x7f050003;

        public static final int authenticator=0x7f050004;

        public static final int button_friends_top=0x7f050005;

        public static final int button_invita_top=0x7f050006;

        public static final int button_manda_inviti=0x7f050007;

        public static final int button_rubrica_top=0x7f050008;

        public static final int cloud_immagini=0x7f050009;

        public static final int cloud_musica=0x7f05000a;

        public static final int cloud_tutti=0x7f05000b;

        public static final int cloud_video=0x7f05000c;

        public static final int contacts=0x7f05000d;

        public static final int cubo_musica=0x7f05000e;

        public static final int custom_check=0x7f05000f;

        public static final int custom_profile_seekbar=0x7f050010;

        public static final int custom_seekbar=0x7f050011;

        public static final int custom_seekbar_picker=0x7f050012;

        public static final int friend_button_elem=0x7f050013;

        public static final int friend_ignore=0x7f050014;

        public static final int friend_invite_accept=0x7f050015;

        public static final int info_button=0x7f050016;

        public static final int login_button=0x7f050017;

        public static final int mp3_next_button=0x7f050018;

        public static final int mp3_pause_button=0x7f050019;

        public static final int mp3_play_button=0x7f05001a;

        public static final int mp3_prev_button=0x7f05001b;

        public static final int music_btn_selector=0x7f05001c;

        public static final int music_seekbar=0x7f05001d;

        public static final int my_button=0x7f05001e;

        public static final int perme_advise=0x7f05001f;

        public static final int perme_like=0x7f050020;

        public static final int perme_not_like=0x7f050021;

        public static final int perme_request=0x7f050022;

        public static final int preferences=0x7f050023;

        public static final int ricerca_button=0x7f050024;

        public static final int search_button=0x7f050025;

        public static final int song_detail_playlist=0x7f050026;

        public static final int song_detail_random=0x7f050027;

        public static final int song_detail_singring=0x7f050028;

        public static final int sync_contacts=0x7f050029;

        public static final int syncadapter=0x7f05002a;

        public static final int tab_bottom_left=0x7f05002b;

        public static final int tab_mycloud=0x7f05002c;

        public static final int tab_myfriends=0x7f05002d;

        public static final int tab_whatsnew=0x7f05002e;

        public static final int tabs=0x7f05002f;

        public static final int tabs_page_bg=0x7f050030;

        public static final int upload_button=0x7f050031;

        public static final int upload_gallery=0x7f050032;

        public static final int upload_musica=0x7f050033;

        public static final int upload_rec=0x7f050034;

        public static final int upload_riprendi=0x7f050035;

        public static final int upload_scatta=0x7f050036;

        public static final int upload_stream=0x7f050037;

        public static final int widget_but_pause=0x7f050038;

        public static final int widget_but_photo=0x7f050039;

        public static final int widget_but_play=0x7f05003a;

        public static final int widget_but_rec=0x7f05003b;

        public static final int widget_but_video=0x7f05003c;

        public static final int widget_info=0x7f05003d;

        public static final int widget_provider=0x7f05003e;
    }

    public static final class style {
        public static final int ActionBar=0x7f090000;

        public static final int ActionBarCompat=0x7f090007;

        public static final int ActionBarCompatHomeItem=0x7f090008;

        public static final int ActionBarCompatItem=0x7f090009;

        public static final int ActionBarCompatItemBase=0x7f09000a;

        public static final int ActionBarCompatProgressIndicator=0x7f09000b;

        public static final int ActionBarCompatTitle=0x7f09000c;

        public static final int ActionBarCompatTitleBase=0x7f09000d;

        public static final int ActionBarTab=0x7f09000e;

        public static final int ActionBarTabBar=0x7f09000f;

        public static final int ActionBarTabSubTitle=0x7f090010;

        public static final int ActionBarTabTitle=0x7f090011;

        public static final int ActionBarTitle=0x7f090001;

        public static final int ActionModeCloseButton=0x7f090012;

        public static final int Animations=0x7f090013;

        public static final int Animations_PopDownMenu=0x7f090014;

        public static final int Animations_PopDownMenu_Center=0x7f090015;

        public static final int Animations_PopDownMenu_Left=0x7f090016;

        public static final int Animations_PopDownMenu_Reflect=0x7f090017;

        public static final int Animations_PopDownMenu_Right=0x7f090018;

        public static final int Animations_PopUpMenu=0x7f090019;

        public static final int Animations_PopUpMenu_Center=0x7f09001a;

        public static final int Animations_PopUpMenu_Left=0x7f09001b;

        public static final int Animations_PopUpMenu_Reflect=0x7f09001c;

        public static final int Animations_PopUpMenu_Right=0x7f09001d;

        public static final int AppTheme=0x7f090002;

        public static final int GalleryTheme=0x7f090003;

        public static final int GalleryTheme_FullScreen=0x7f090004;

        public static final int PhotoGridLayout=0x7f090005;

        public static final int TranslucentDarkActionBar=0x7f090006;

        public static final int PreferencesTheme=0x7f09001e;

        public static final int TIMCloudTheme=0x7f09001f;

        public static final int listViewPrefs=0x7f090020;
    }

    public static final class string {
        public static final int activate_sync=0x7f0d0000;

        public static final int add_user_to_circle=0x7f0d0001;

        public static final int added_on=0x7f0d0002;

        public static final int album=0x7f0d0003;

        public static final int album_selected=0x7f0d0004;

        public static final int album_visibility=0x7f0d0005;

        public static final int albumlistactivity_choose_friend=0x7f0d0006;

        /**
         * Stringhe albumlistactivity
         */
        public static final int albumlistactivity_empty_list=0x7f0d0007;

        public static final int albumlistactivity_errore_msg_but=0x7f0d0008;

        public static final int albumlistactivity_errore_msg_tit=0x7f0d0009;

        public static final int albumlistactivity_errore_msg_tit2=0x7f0d000a;

        public static final int albumlistactivity_errore_search=0x7f0d000b;

        public static final int albumlistactivity_folder_id=0x7f0d000c;

        public static final int albumlistactivity_friend_music=0x7f0d000d;

        public static final int albumlistactivity_i_miei_video=0x7f0d000e;

        public static final int albumlistactivity_la_mia_musica=0x7f0d000f;

        public static final int albumlistactivity_le_mie_foto=0x7f0d0010;

        public static final int albumlistactivity_loading=0x7f0d0011;

        public static final int albumlistactivity_loved_empty=0x7f0d0012;

        public static final int albumlistactivity_no_content_avalaible=0x7f0d0013;

        public static final int albumlistactivity_no_file=0x7f0d0014;

        public static final int albumlistactivity_no_file_cartelle=0x7f0d0015;

        public static final int albumlistactivity_published=0x7f0d0016;

        public static final int albumlistactivity_share_foto_email_descr1=0x7f0d0017;

        public static final int albumlistactivity_share_foto_email_subject=0x7f0d0018;

        public static final int albumlistactivity_share_foto_email_url=0x7f0d0019;

        public static final int albumlistactivity_share_music_email_descr1=0x7f0d001a;

        public static final int albumlistactivity_share_music_email_subject=0x7f0d001b;

        public static final int albumlistactivity_share_music_email_url=0x7f0d001c;

        public static final int albumlistactivity_share_video_email_descr1=0x7f0d001d;

        public static final int albumlistactivity_share_video_email_descr2=0x7f0d001e;

        public static final int albumlistactivity_share_video_email_subject=0x7f0d001f;

        public static final int albumlistactivity_share_video_email_url=0x7f0d0020;

        public static final int albums_selected=0x7f0d0021;

        /**
         * <p>Applicazione</p>
         */
        public static final int app_name=0x7f0d0022;

        public static final int app_name2=0x7f0d0023;

        public static final int app_useragent=0x7f0d0024;

        /**
         * Stringhe appstartactivity
         */
        public static final int appstartactivity_autenticazione_fallita=0x7f0d0025;

        public static final int appstartactivity_errore_msg_but=0x7f0d0026;

        public static final int appstartactivity_errore_msg_tit=0x7f0d0027;

        public static final int around=0x7f0d0028;

        /**
         * Stringhe askfriendshiptask
         */
        public static final int askfrindshiptask_amicizia_gia_richiesta=0x7f0d0029;

        public static final int askfrindshiptask_errore_rete=0x7f0d002a;

        public static final int askfrindshiptask_gia_amico=0x7f0d002b;

        public static final int askfrindshiptask_messaggio_ko=0x7f0d002c;

        public static final int askfrindshiptask_messaggio_ko_notavailable=0x7f0d002d;

        /**
         * Stringhe audioplayerservice
         */
        public static final int audioplayerservice_pausa=0x7f0d002e;

        public static final int audioplayerservice_riproduzione=0x7f0d002f;

        /**
         * Stringhe audioplaylistactivity
         */
        public static final int audioplaylistactivity_acquista=0x7f0d0030;

        public static final int audioplaylistactivity_artists=0x7f0d0031;

        public static final int audioplaylistactivity_ascolta=0x7f0d0032;

        public static final int audioplaylistactivity_ascolta_altro_artist=0x7f0d0033;

        public static final int audioplaylistactivity_ascolta_altro_genre=0x7f0d0034;

        public static final int audioplaylistactivity_ascolta_altro_user=0x7f0d0035;

        public static final int audioplaylistactivity_error=0x7f0d0036;

        public static final int audioplaylistactivity_errore_msg_but=0x7f0d0037;

        public static final int audioplaylistactivity_folder_id=0x7f0d0038;

        public static final int audioplaylistactivity_la_mia_musica=0x7f0d0039;

        public static final int audioplaylistactivity_now_playing=0x7f0d003a;

        public static final int audioplaylistactivity_published=0x7f0d003b;

        public static final int audioplaylistactivity_random=0x7f0d003c;

        /**
         * Stringhe audiorecordactivity
         */
        public static final int audiorecordactivity_ascolta=0x7f0d003d;

        public static final int audiorecordactivity_facebook=0x7f0d003e;

        public static final int audiorecordactivity_facebook_msg=0x7f0d003f;

        public static final int audiorecordactivity_facebook_no=0x7f0d0040;

        public static final int audiorecordactivity_facebook_si=0x7f0d0041;

        public static final int audiorecordactivity_ferma=0x7f0d0042;

        public static final int audiorecordactivity_registra=0x7f0d0043;

        public static final int audiorecordactivity_upload=0x7f0d0044;

        public static final int audiorecordactivity_upload_ko=0x7f0d0045;

        public static final int audiorecordactivity_upload_ok=0x7f0d0046;

        /**
         * Stringhe authManager
         */
        public static final int auth_authManager_test=0x7f0d0047;

        public static final int auth_operation_not_allowec=0x7f0d0048;

        public static final int auth_regenerate_token_not_allowed=0x7f0d0049;

        public static final int auth_user_never_authenticated=0x7f0d004a;

        public static final int backup_never_done=0x7f0d004b;

        public static final int backup_progress=0x7f0d004c;

        public static final int backup_restore_info=0x7f0d004d;

        public static final int backup_restore_title=0x7f0d004e;

        public static final int backup_success=0x7f0d004f;

        public static final int bonus_title=0x7f0d0050;

        public static final int button_backup=0x7f0d0051;

        public static final int button_restore=0x7f0d0052;

        public static final int button_sync=0x7f0d0053;

        public static final int camera=0x7f0d0054;

        public static final int camera_setas_wallpaper=0x7f0d0055;

        public static final int cancel=0x7f0d0056;

        public static final int change_visibility=0x7f0d0057;

        public static final int change_visibility_folder_public_txt=0x7f0d0058;

        public static final int change_visibility_folder_txt=0x7f0d0059;

        public static final int change_visibility_perme_folder_txt=0x7f0d005a;

        public static final int change_visibility_perme_item_txt=0x7f0d005b;

        public static final int change_visibility_title=0x7f0d005c;

        public static final int change_visibility_to_private=0x7f0d005d;

        public static final int change_visibility_to_private_music=0x7f0d005e;

        public static final int change_visibility_to_private_photo=0x7f0d005f;

        public static final int change_visibility_to_private_video=0x7f0d0060;

        public static final int change_visibility_to_public=0x7f0d0061;

        public static final int change_visibility_to_public_music=0x7f0d0062;

        public static final int change_visibility_to_public_photo=0x7f0d0063;

        public static final int change_visibility_to_public_video=0x7f0d0064;

        public static final int clear_cache_complete_toast=0x7f0d0065;

        public static final int clear_cache_menu=0x7f0d0066;

        public static final int collection_delete_txt=0x7f0d0067;

        public static final int collection_other_content_delete_txt=0x7f0d0068;

        public static final int comment_item=0x7f0d0069;

        public static final int confirm_delete=0x7f0d006a;

        public static final int connected_but_too_big_cancel_operation=0x7f0d006b;

        public static final int contact_service_all_message=0x7f0d006c;

        public static final int contact_service_content_notify_title=0x7f0d006d;

        public static final int contact_service_friend_notify_title=0x7f0d006e;

        public static final int contact_service_generic_txt=0x7f0d006f;

        public static final int contact_service_more_notify=0x7f0d0070;

        public static final int contact_service_more_request=0x7f0d0071;

        public static final int contact_service_new_content_txt=0x7f0d0072;

        public static final int contact_service_one_notify=0x7f0d0073;

        public static final int contact_service_one_request=0x7f0d0074;

        public static final int content_delete_cancel=0x7f0d0075;

        public static final int content_delete_ok=0x7f0d0076;

        public static final int content_delete_tit=0x7f0d0077;

        public static final int content_delete_txt=0x7f0d0078;

        public static final int content_description=0x7f0d0079;

        public static final int content_not_available=0x7f0d007a;

        public static final int continua=0x7f0d007b;

        public static final int copy_phonebook_progress=0x7f0d007c;

        public static final int copy_phonebook_warning=0x7f0d007d;

        public static final int crop=0x7f0d007e;

        public static final int crop_discard_text=0x7f0d007f;

        public static final int crop_label=0x7f0d0080;

        public static final int crop_save_text=0x7f0d0081;

        public static final int date_unknown=0x7f0d0082;

        public static final int default_doc_name=0x7f0d0083;

        public static final int default_folder_name=0x7f0d0084;

        public static final int default_foto_name=0x7f0d0085;

        public static final int default_music_name=0x7f0d0086;

        public static final int default_video_name=0x7f0d0087;

        public static final int delete=0x7f0d0088;

        public static final int delete_item=0x7f0d0089;

        public static final int delete_notification=0x7f0d008a;

        public static final int delete_notification_error=0x7f0d008b;

        public static final int delete_notification_success=0x7f0d008c;

        public static final int deselect_all=0x7f0d008d;

        public static final int detail_ilike=0x7f0d008e;

        public static final int detail_iwantit=0x7f0d008f;

        public static final int detail_notlike=0x7f0d0090;

        public static final int details=0x7f0d0091;

        public static final int details_hms=0x7f0d0092;

        public static final int details_ms=0x7f0d0093;

        public static final int details_ok=0x7f0d0094;

        public static final int dialog_activate_timcloud_state_inactive=0x7f0d0095;

        public static final int dialog_go_ahead_state_inactive=0x7f0d0096;

        public static final int dialog_sim_text=0x7f0d0097;

        public static final int doc_title=0x7f0d0098;

        public static final int dont_show_alert=0x7f0d0099;

        public static final int edit_item=0x7f0d009a;

        public static final int email_private_content_error=0x7f0d009b;

        public static final int empty_fields=0x7f0d009c;

        public static final int end=0x7f0d009d;

        public static final int error_internal_server_error=0x7f0d009e;

        public static final int error_session_expired=0x7f0d009f;

        public static final int errore_download_immagine=0x7f0d00a0;

        public static final int errore_ok_dialog=0x7f0d00a1;

        public static final int errore_rete_ricezione_offerte=0x7f0d00a2;

        public static final int errore_ricezione_offerte=0x7f0d00a3;

        public static final int errore_titolo_dialog=0x7f0d00a4;

        public static final int errore_titolo_ricezione_offerte=0x7f0d00a5;

        public static final int export_item=0x7f0d00a6;

        public static final int facebook=0x7f0d00a7;

        public static final int facebook_logged_out=0x7f0d00a8;

        public static final int facebook_notconverted_content_error=0x7f0d00a9;

        public static final int facebook_private_content_error=0x7f0d00aa;

        public static final int facebook_pubblication_error=0x7f0d00ab;

        public static final int facebook_pubblication_success=0x7f0d00ac;

        public static final int facebook_visibility=0x7f0d00ad;

        public static final int first_sync_choice=0x7f0d00ae;

        public static final int forme=0x7f0d00af;

        public static final int friend=0x7f0d00b0;

        public static final int friend_list_like_title=0x7f0d00b1;

        public static final int friend_list_notlike_title=0x7f0d00b2;

        public static final int friend_nogroup_associated=0x7f0d00b3;

        public static final int friendsactivity_add_title=0x7f0d00b4;

        public static final int friendsactivity_call=0x7f0d00b5;

        public static final int friendsactivity_confirm_delete=0x7f0d00b6;

        public static final int friendsactivity_delete_friend=0x7f0d00b7;

        public static final int friendsactivity_delete_title=0x7f0d00b8;

        public static final int friendsactivity_errore_but=0x7f0d00b9;

        public static final int friendsactivity_errore_richiesta=0x7f0d00ba;

        public static final int friendsactivity_errore_tit=0x7f0d00bb;

        public static final int friendsactivity_group_title=0x7f0d00bc;

        public static final int friendsactivity_invio_invito=0x7f0d00bd;

        public static final int friendsactivity_invita_suggest=0x7f0d00be;

        public static final int friendsactivity_last_update=0x7f0d00bf;

        public static final int friendsactivity_loading=0x7f0d00c0;

        public static final int friendsactivity_loading_friends=0x7f0d00c1;

        public static final int friendsactivity_loading_rubrica=0x7f0d00c2;

        public static final int friendsactivity_msg2_but=0x7f0d00c3;

        public static final int friendsactivity_msg2_tit=0x7f0d00c4;

        public static final int friendsactivity_msg2_txt=0x7f0d00c5;

        public static final int friendsactivity_msg3_but=0x7f0d00c6;

        public static final int friendsactivity_msg3_tit=0x7f0d00c7;

        public static final int friendsactivity_msg3_txt=0x7f0d00c8;

        public static final int friendsactivity_msg4_but=0x7f0d00c9;

        public static final int friendsactivity_msg4_tit=0x7f0d00ca;

        public static final int friendsactivity_msg4_txt=0x7f0d00cb;

        public static final int friendsactivity_msg_but=0x7f0d00cc;

        public static final int friendsactivity_msg_tit=0x7f0d00cd;

        public static final int friendsactivity_msg_txt=0x7f0d00ce;

        public static final int friendsactivity_no_contact_suggest=0x7f0d00cf;

        public static final int friendsactivity_no_contact_txt=0x7f0d00d0;

        public static final int friendsactivity_no_notifiche=0x7f0d00d1;

        public static final int friendsactivity_nome_contatto=0x7f0d00d2;

        public static final int friendsactivity_nome_unknown=0x7f0d00d3;

        public static final int friendsactivity_nr_new_notif_richiesta_amicizia=0x7f0d00d4;

        public static final int friendsactivity_nr_new_notif_richieste_amicizia=0x7f0d00d5;

        public static final int friendsactivity_nr_new_notifica=0x7f0d00d6;

        public static final int friendsactivity_nr_new_notifiche=0x7f0d00d7;

        public static final int friendsactivity_nr_new_richiesta_amicizia=0x7f0d00d8;

        public static final int friendsactivity_nr_new_richieste_amicizia=0x7f0d00d9;

        public static final int friendsactivity_nr_notif_richiesta_amicizia=0x7f0d00da;

        public static final int friendsactivity_nr_notif_richieste_amicizia=0x7f0d00db;

        public static final int friendsactivity_nr_notifica=0x7f0d00dc;

        public static final int friendsactivity_nr_notifiche=0x7f0d00dd;

        public static final int friendsactivity_nr_richiesta_amicizia=0x7f0d00de;

        public static final int friendsactivity_nr_richieste_amicizia=0x7f0d00df;

        public static final int friendsactivity_num_tel_contatto=0x7f0d00e0;

        public static final int friendsactivity_num_unknown=0x7f0d00e1;

        public static final int friendsactivity_sms=0x7f0d00e2;

        public static final int friendsactivity_update_contact_txt=0x7f0d00e3;

        public static final int friendsactivity_updating_friends=0x7f0d00e4;

        public static final int gadget_title=0x7f0d00e5;

        public static final int gallery_friend_photo=0x7f0d00e6;

        public static final int gallery_friend_video=0x7f0d00e7;

        public static final int gallery_loved_empty2=0x7f0d00e8;

        public static final int gallery_photo_loved_empty=0x7f0d00e9;

        public static final int gallery_video_loved_empty=0x7f0d00ea;

        public static final int genereic_foldername_pref_error=0x7f0d00eb;

        public static final int genereic_name_too_long=0x7f0d00ec;

        public static final int genereic_no_name_insert=0x7f0d00ed;

        public static final int genereic_same_insert=0x7f0d00ee;

        public static final int generic_action_error=0x7f0d00ef;

        public static final int generic_action_errore_rete=0x7f0d00f0;

        public static final int generic_content_error=0x7f0d00f1;

        public static final int generic_content_errore_rete=0x7f0d00f2;

        public static final int generic_content_not_accessible=0x7f0d00f3;

        public static final int generic_content_not_available=0x7f0d00f4;

        public static final int generic_content_not_longer_available=0x7f0d00f5;

        public static final int generic_network_error=0x7f0d00f6;

        public static final int generic_operation_not_complete=0x7f0d00f7;

        public static final int generic_service_not_available=0x7f0d00f8;

        public static final int generic_space_spent_content=0x7f0d00f9;

        public static final int generic_space_spent_racc=0x7f0d00fa;

        public static final int generic_user_disabled=0x7f0d00fb;

        public static final int generic_user_susp=0x7f0d00fc;

        /**
         * Messaggi GetAlbumByUserTask
         */
        public static final int getalbumbyusertask_dati_non_disponibili=0x7f0d00fd;

        public static final int getalbumbyusertask_errore_rete=0x7f0d00fe;

        public static final int getalbumbyusertask_raccolta_desclen_too_long=0x7f0d00ff;

        public static final int getalbumbyusertask_raccolta_namelen_too_long=0x7f0d0100;

        public static final int getalbumbyusertask_raccolta_non_crea=0x7f0d0101;

        /**
         * Stringhe getcontentformetask
         */
        public static final int getcontentformetask_dati_non_disponibili=0x7f0d0102;

        public static final int getcontentformetask_errore_rete=0x7f0d0103;

        /**
         * Stringhe getfriendstask
         */
        public static final int getfriendstask_dati_non_disponibili=0x7f0d0104;

        public static final int getfriendstask_errore_rete=0x7f0d0105;

        /**
         * Stringhe getItemAlbumTask
         */
        public static final int getitemalbumtask_dati_non_disponibili=0x7f0d0106;

        public static final int getitemalbumtask_errore_rete=0x7f0d0107;

        /**
         * Getlastuploadtask
         */
        public static final int getlastuploadtask_errore_rete=0x7f0d0108;

        /**
         * Stringhe GetOpidListTask
         */
        public static final int getopidlist_task_errore_rete=0x7f0d0109;

        public static final int give_item=0x7f0d010a;

        /**
         * Stringhe giveitemtask
         */
        public static final int giveitemtask_collection_required=0x7f0d010b;

        public static final int giveitemtask_content_required=0x7f0d010c;

        /**
         * <p>Groups' name</p>
         * <p>Nomi dei gruppi</p>
         */
        public static final int groupCoworkers=0x7f0d010d;

        public static final int groupFamily=0x7f0d010e;

        public static final int groupFriends=0x7f0d010f;

        public static final int groupMyContacts=0x7f0d0110;

        public static final int group_amici=0x7f0d0111;

        public static final int group_conoscenti=0x7f0d0112;

        public static final int group_famiglia=0x7f0d0113;

        public static final int group_lavoro=0x7f0d0114;

        public static final int groupactivity_empty=0x7f0d0115;

        public static final int help_step1_1=0x7f0d0116;

        public static final int help_step1_1_4_0=0x7f0d0117;

        public static final int help_step1_1_upd=0x7f0d0118;

        public static final int help_step1_2=0x7f0d0119;

        public static final int help_step1_2_upd=0x7f0d011a;

        public static final int help_step2_1=0x7f0d011b;

        public static final int help_step2_1_3_0=0x7f0d011c;
    }
}
