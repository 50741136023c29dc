-- Stand-in for the organiser's content server: schema and sample data of the content database
-- that the app downloads with api.php?method=db_content. Tables and columns are the ones the app's
-- queries read (model/*.java, fragments/*.java). ContentServer runs this file into a fresh SQLite
-- file at start, after replacing ${server_root} with its own root URL (ending in "/").
-- Festival: "Harbour Lights Festival 2026", Bristol, Saturday 12 to Wednesday 16 December 2026.
-- Times are UTC in SQLite datetime form (Bristol is on UTC in December).

CREATE TABLE info (
    serial INTEGER PRIMARY KEY,
    db_version INTEGER
);
INSERT INTO info (serial, db_version) VALUES (1, 260);

-- Settings key/value table (R.string.settings_db_table and settings_db_field_key/_value/_default).
CREATE TABLE settings (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    value TEXT,
    default_value TEXT
);
INSERT INTO settings (name, value, default_value) VALUES
    ('info_event_name', 'Harbour Lights Festival 2026', NULL),
    ('info_info_text', 'Five days of music, theatre, art, food and sport around the harbour, 12 to 16 December 2026.', NULL),
    ('info_info_feedback_email', 'feedback@example.org', NULL),
    ('info_info_feedback_subject', '', 'Festival guide feedback'),
    ('info_info_tellafriend_subject', 'Harbour Lights Festival', NULL),
    ('info_info_tellafriend_body', 'I am using the Harbour Lights Festival guide.', NULL),
    ('info_banner_ad_duration_secs', '5', NULL),
    ('info_banner_ad_frequency_secs', '30', NULL);

-- Resource key/value table for bitmaps (R.string.resource_db_table and resource_db_field_*).
CREATE TABLE resources (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    value BLOB,
    default_value BLOB
);
INSERT INTO resources (name, value, default_value) VALUES
    ('info_res_info_logo', X'89504E470D0A1A0A0000000D49484452000000780000003C080200000022CFE9FF000000D64944415478DAEDDCC10D03210C45C17F4E11A924FD2B35E5941E5660643C921BD811DA0BF8E5F5FE9C9ADFF7C09CFAD8CC213ECB9D81CA47AC3353B9DE3A63958BAD3359B9D23AC395CBAC43B9C63A946BAC43B9C61A747FE876CA5BAD43B9C61A7467E8D6CA9BAC41B785BE4079873568D0A027282FB7060D1AF410E5B5D6A04183060D1A3468D0A0418F515E68ED44FB7580060D1A3468D0A0418376C3E22A0B34E88ED0DE7580060DDA6B52D0A0BDF8077D27B4AD2C7B86163A41DB0557375037D0EB50A0B9B940A3A9A412A67BA77BA7E4F860FE00165ABBB2E759650000000049454E44AE426082', NULL);

CREATE TABLE top_filter (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    picture BLOB,
    picture_thumb BLOB,
    picture_url TEXT,
    picture_thumb_url TEXT,
    cell_bg TEXT,
    cell_bg_large TEXT,
    sort_order INTEGER
);
INSERT INTO top_filter (serial, name, picture, picture_thumb, picture_url, picture_thumb_url, sort_order) VALUES
    (1, 'Sport', X'89504E470D0A1A0A0000000D4948445200000040000000400802000000250BE689000000D64944415478DAEDD94B0EC2301004D13A09E7E488DC0A9022B16291D89E8F3B1DB1867A4289E331EFCD2F0C30C000030C30C000030C88BB1ECFD7C6806FFDF1D912F0AB0F3590531F6720AD3EC840667D8481E4FAE506F2EBD71A28A95F68A0AA7E9581C2FA25066AEBE70D94D74F1AE8503F63A049FDB0813EF563065AD50F18E8567FD540C3FA4B067AD69F37DCE61F50B807149E420AEB80C24AACF02EA4F036AAB01F50D89129EC8915A6120A732185C99CC26C54613AAD703EF0D710F42B3E233B6108FD7E9F131B608001061860800177067C00815900DFBF254F050000000049454E44AE426082', X'89504E470D0A1A0A0000000D4948445200000020000000200802000000FC18EDA30000006E4944415478DAEDD6C10D80201005D1A9843A2DD1AED084C493E2C2B29FCB12CEF34210901A3C4820013D508E3310B8EB6D86004F7DC860AE6E3798AE1B0D3C758B81B3FE6BE0AFF70D96D43B06ABEA5FC6A61528F640F11529CE81E2242BEE22C56DAA780F142F5AFE5524F0362E2473CF2CF11430130000000049454E44AE426082', NULL, NULL, 1),
    (2, 'See & do', X'89504E470D0A1A0A0000000D4948445200000040000000400802000000250BE689000000D64944415478DAEDD94B0EC2301004D13A09E7E4B0DC059022B16291D89E8F3B1DB1867A4289E331EFCD2F0C30C000030C30C000030C88BB5ECFC7C6806FFDF1D912F0AB0F3590531F6720AD3EC840667D8481E4FAE506F2EBD71A28A95F68A0AA7E9581C2FA25066AEBE70D94D74F1AE8503F63A049FDB0813EF563065AD50F18E8567FD540C3FA4B067AD69F37DCE61F50B807149E420AEB80C24AACF02EA4F036AAB01F50D89129EC8915A6120A732185C99CC26C54613AAD703EF0D710F42B3E233B6108FD7E9F131B608001061860800177067C008E913C53B0DD76140000000049454E44AE426082', X'89504E470D0A1A0A0000000D4948445200000020000000200802000000FC18EDA30000006E4944415478DAEDD6C10D80201005D1A9843A2DD65ED084C493E2C2B29FCB12CEF34210901A3C4820013D701E2510B8EB6D86004F7DC860AE6E3798AE1B0D3C758B81B3FE6BE0AFF70D96D43B06ABEA5FC6A61528F640F11529CE81E2242BEE22C56DAA780F142F5AFE5524F0362E1F1FDD50B3F59CEC0000000049454E44AE426082', NULL, NULL, 2),
    (3, 'Torch parade', X'89504E470D0A1A0A0000000D4948445200000040000000400802000000250BE689000000D54944415478DAEDD94D0E82301445E1B31CF6BF0A77A526268C1C40DBF7D3CB258EF57C3150FACA7BF30B030C30C000030C30C00003E2AED7716C0CF8D6FF3E5B02CEFA500339F57106D2EA830C64D6471848AE5F6E20BF7EAD8192FA8506AAEA571928AC5F62A0B67EDE4079FDA4810EF533069AD40F1BE8533F66A055FD80816EF5770D34ACBF65A067FD75C363FE01857B40E129A4B00E28ACC40AEF420A6FA30AFB01851D99C29E58612AA130175298CC29CC4615A6D30AE7037F0D41BFE233B20B86D0EFF739B10106186080010618F064C007CAA930BA8BA8116E0000000049454E44AE426082', X'89504E470D0A1A0A0000000D4948445200000020000000200802000000FC18EDA30000006E4944415478DAEDD6410E80200C05D1390EF73F85B7521213568A85B6DF4D09EB792108C8993C28A0003D70B49608F4FA3D5380515F32D8ABDB0DB6EB46034FDD62E0AC7F1AF8EB738390FAC420AAFE66FCB402C51E28BE22C539509C64C55DA4B84D15EF81E245ABBF8A029EC6059B839DAE34E9F89D0000000049454E44AE426082', NULL, NULL, 3);

CREATE TABLE top_filter_venue (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    tiles_id TEXT,
    map_type TEXT,
    central_gps_lat REAL,
    central_gps_lng REAL,
    central_gps_zoom_level INTEGER,
    central_gps_zoom_min INTEGER,
    central_gps_zoom_max INTEGER,
    map_img_url TEXT
);
INSERT INTO top_filter_venue VALUES
    (1, 'Festival site', NULL, 'default', 51.4525, -2.5930, 15, 13, 18, NULL),
    (2, 'Lantern trail', NULL, 'scavenger', 51.4520, -2.5940, 16, 14, 18, NULL);

CREATE TABLE overlay_map (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    tiles_id TEXT,
    tiles_url TEXT,
    zoom INTEGER,
    gps_lat REAL,
    gps_long REAL,
    show_main_map INTEGER,
    is_lastmile INTEGER,
    sort_order INTEGER,
    min_zoom INTEGER,
    max_zoom INTEGER
);
INSERT INTO overlay_map VALUES
    (1, 'Festival site', 'festival_site', '${server_root}files/tiles/festival_site.zip', 15, 51.4525, -2.5930, 0, 0, 1, 13, 17);

CREATE TABLE venue_category (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    sort_order INTEGER,
    picture_url TEXT,
    pin_picture_url TEXT,
    picture_bground_url TEXT,
    show_detail_list INTEGER,
    pin_zoomlevel_min INTEGER,
    pin_zoomlevel_max INTEGER,
    doubleclick_tag TEXT,
    top_filter_ref INTEGER
);
INSERT INTO venue_category (serial, name, sort_order, picture_url, pin_picture_url, show_detail_list, pin_zoomlevel_min, pin_zoomlevel_max, top_filter_ref) VALUES
    (1, 'Stages', 1, '${server_root}files/images/category.png', '${server_root}files/images/pin.png', 1, 0, 21, 2),
    (2, 'Galleries and halls', 2, '${server_root}files/images/category.png', '${server_root}files/images/pin.png', 1, 0, 21, 2),
    (3, 'Sports grounds', 3, '${server_root}files/images/category.png', '${server_root}files/images/pin.png', 1, 0, 21, 1),
    (4, 'Info points', 4, '${server_root}files/images/category.png', '${server_root}files/images/pin.png', 0, 0, 21, 2);

CREATE TABLE venue (
    serial INTEGER PRIMARY KEY,
    original_serial TEXT,
    deep_link_serial TEXT,
    parent_ref INTEGER,
    name TEXT,
    name_index TEXT,
    sort_order INTEGER,
    title TEXT,
    subtitle TEXT,
    hashtag TEXT,
    address_street TEXT,
    address_zip TEXT,
    address_city TEXT,
    address_province TEXT,
    address_country TEXT,
    web_link TEXT,
    phone TEXT,
    description TEXT,
    description_visitorinfo TEXT,
    description_about TEXT,
    description_top_tips TEXT,
    picture_url TEXT,
    picture_big_url TEXT,
    pin_picture_url TEXT,
    flyby_url TEXT,
    weather_url TEXT,
    overlay_map_ref INTEGER,
    conf_ref INTEGER,
    gps_lat REAL,
    gps_long REAL,
    venue_category_ref INTEGER,
    venue_filter_ref INTEGER,
    top_filter_ref INTEGER,
    top_filter_venue_ref INTEGER,
    spectator_journey_serial TEXT,
    realtime_traffic_serial TEXT,
    foursquare_id TEXT,
    foursquare_id_v2 TEXT,
    facebook_places_id TEXT,
    detail_color_theme TEXT,
    is_floorplan INTEGER DEFAULT 0,
    is_scavenger_hunt INTEGER DEFAULT 0,
    search TEXT
);
INSERT INTO venue (serial, original_serial, deep_link_serial, parent_ref, name, name_index, sort_order, title, subtitle,
        address_street, address_zip, address_city, address_country, web_link, phone, description,
        description_visitorinfo, description_about, description_top_tips,
        picture_url, picture_big_url, pin_picture_url, overlay_map_ref, gps_lat, gps_long,
        venue_category_ref, top_filter_ref, top_filter_venue_ref, foursquare_id, foursquare_id_v2,
        detail_color_theme, is_floorplan, is_scavenger_hunt) VALUES
    (1, 'V101', 'harbourside-stage', NULL, 'Harbourside Stage', 'harbourside stage', 1, 'Harbourside Stage', 'Open-air main stage on the quay',
        '1 Quay Walk', 'BS1 4AA', 'Bristol', 'United Kingdom', '${server_root}files/venues/harbourside.html', '0117 000 0001',
        'The main stage of the festival, on the quay by the water.',
        'Step-free access from the quay. Standing only.', 'Built for the festival every winter.', 'Come early for the opening night.',
        '${server_root}files/images/venue.png', '${server_root}files/images/venue_big.png', '${server_root}files/images/pin.png', 1, 51.4505, -2.5985,
        1, 2, 1, 'fsq-harbourside', 'fsq2-harbourside', 'blue', 0, 1),
    (2, 'V102', 'castle-park-tent', NULL, 'Castle Park Tent', 'castle park tent', 2, 'Castle Park Tent', 'Heated big top in the park',
        'Castle Park', 'BS1 3XD', 'Bristol', 'United Kingdom', NULL, '0117 000 0002',
        'A heated tent for late shows and the street food market.',
        'Open from 11:00. Food stalls inside.', NULL, NULL,
        '${server_root}files/images/venue.png', '${server_root}files/images/venue_big.png', '${server_root}files/images/pin.png', 1, 51.4560, -2.5880,
        1, 2, 1, NULL, NULL, 'blue', 0, 0),
    (3, 'V103', 'old-market-hall', NULL, 'Old Market Hall', 'old market hall', 3, 'Old Market Hall', 'Theatre and workshops',
        '20 Market Street', 'BS2 0EZ', 'Bristol', 'United Kingdom', NULL, '0117 000 0003',
        'A Victorian market hall used for theatre and workshops.',
        'Seated. Lift to all floors.', NULL, NULL,
        '${server_root}files/images/venue.png', '${server_root}files/images/venue_big.png', '${server_root}files/images/pin.png', NULL, 51.4570, -2.5820,
        2, 2, 1, NULL, NULL, 'blue', 0, 1),
    (4, 'V104', 'riverside-gallery', NULL, 'Riverside Gallery', 'riverside gallery', 4, 'Riverside Gallery', 'Light art by the river',
        '5 Riverside Walk', 'BS1 6UB', 'Bristol', 'United Kingdom', NULL, '0117 000 0004',
        'Gallery and river path with light installations.',
        NULL, NULL, NULL,
        '${server_root}files/images/venue.png', '${server_root}files/images/venue_big.png', '${server_root}files/images/pin.png', NULL, 51.4490, -2.5950,
        2, 2, 1, NULL, NULL, 'blue', 0, 0),
    (5, 'V105', 'central-library', NULL, 'Central Library', 'central library', 5, 'Central Library', 'Festival info point',
        'College Green', 'BS1 5TL', 'Bristol', 'United Kingdom', NULL, '0117 000 0005',
        'Information point, programmes and family events.',
        'Open 09:00 to 18:00.', NULL, NULL,
        '${server_root}files/images/venue.png', '${server_root}files/images/venue_big.png', '${server_root}files/images/pin.png', NULL, 51.4528, -2.6010,
        4, 2, 1, NULL, NULL, 'blue', 0, 0),
    (6, 'V106', 'lantern-workshop', 3, 'Lantern Workshop', 'lantern workshop', 6, 'Lantern Workshop', 'Upstairs at the Old Market Hall',
        '20 Market Street', 'BS2 0EZ', 'Bristol', 'United Kingdom', NULL, NULL,
        'Make a paper lantern for the finale.',
        NULL, NULL, NULL,
        '${server_root}files/images/venue.png', '${server_root}files/images/venue_big.png', '${server_root}files/images/pin.png', NULL, 51.4571, -2.5821,
        2, 2, 1, NULL, NULL, 'blue', 0, 0),
    (7, 'V107', 'harbour-sports-ground', NULL, 'Harbour Sports Ground', 'harbour sports ground', 7, 'Harbour Sports Ground', 'Start and finish of the night run',
        'Cumberland Road', 'BS1 6XG', 'Bristol', 'United Kingdom', NULL, NULL,
        'Sports ground by the harbour, start of the runs and swims.',
        NULL, NULL, NULL,
        '${server_root}files/images/venue.png', '${server_root}files/images/venue_big.png', '${server_root}files/images/pin.png', NULL, 51.4470, -2.6050,
        3, 1, 1, NULL, NULL, 'blue', 0, 0);

CREATE TABLE event_category (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    description TEXT,
    picture_url TEXT,
    picture_bground_url TEXT,
    picture BLOB,
    top_filter_ref INTEGER,
    sort_order INTEGER,
    top_category TEXT,
    detail_color_theme TEXT,
    detail_background_color_rgba TEXT,
    event_category_filter TEXT,
    event_category_filter_ref INTEGER,
    festival INTEGER DEFAULT 0,
    joinin INTEGER DEFAULT 0,
    olytorch INTEGER DEFAULT 0,
    paratorch INTEGER DEFAULT 0,
    orange INTEGER DEFAULT 0,
    pink INTEGER DEFAULT 0,
    purple INTEGER DEFAULT 0
);
INSERT INTO event_category (serial, name, description, picture_url, top_filter_ref, sort_order, top_category) VALUES
    (1, 'Music', 'Concerts, choirs and DJ sets.', '${server_root}files/images/category.png', 2, 1, 'Performances'),
    (2, 'Theatre and art', 'Plays, installations and talks.', '${server_root}files/images/category.png', 2, 2, 'Performances'),
    (3, 'Family', 'Events for all ages.', '${server_root}files/images/category.png', NULL, 3, 'For everyone'),
    (4, 'Food and drink', 'Markets and stalls.', '${server_root}files/images/category.png', 2, 4, 'Food'),
    (5, 'Running and swimming', 'Races open to everyone.', '${server_root}files/images/category.png', 1, 5, 'Sport'),
    (6, 'Parades', 'The torch parade through the city.', '${server_root}files/images/category.png', 3, 6, 'Parades'),
    (7, 'Light art', 'Installations and projections after dark.', '${server_root}files/images/category.png', 2, 7, 'Art trail'),
    (8, 'Talks', 'Artists and makers on their work.', '${server_root}files/images/category.png', 2, 8, 'Art trail'),
    (9, 'Workshops', 'Make something to take home.', '${server_root}files/images/category.png', NULL, 9, 'For everyone'),
    (10, 'Free entry', 'No ticket needed.', '${server_root}files/images/category.png', NULL, 10, 'For everyone'),
    (11, 'Late night', 'Open after ten in the evening.', '${server_root}files/images/category.png', 2, 11, 'Nightlife');

CREATE TABLE event_type_category (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    description TEXT,
    picture_url TEXT,
    picture_bground_url TEXT,
    picture BLOB,
    sort_order INTEGER,
    top_filter_ref INTEGER,
    event_category_filter TEXT,
    event_category_filter_ref INTEGER
);
INSERT INTO event_type_category (serial, name, description, picture_url, sort_order, top_filter_ref) VALUES
    (1, 'Musicians', 'Bands, choirs and DJs.', '${server_root}files/images/category.png', 1, 2),
    (2, 'Theatre and art', 'Companies and artists.', '${server_root}files/images/category.png', 2, 2),
    (3, 'Sport clubs', 'Clubs running the races.', '${server_root}files/images/category.png', 3, 1);

-- The index: performers, companies and clubs.
CREATE TABLE event_type (
    serial INTEGER PRIMARY KEY,
    original_serial TEXT,
    deep_link_serial TEXT,
    name TEXT,
    name_index TEXT,
    name_first TEXT,
    name_last TEXT,
    sort_order INTEGER,
    subtitle TEXT,
    description TEXT,
    picture_url TEXT,
    picture_big_url TEXT,
    top_filter_ref INTEGER,
    event_type_category_ref INTEGER,
    venue_ref INTEGER,
    hashtag TEXT,
    twitter_link TEXT,
    youtube_link TEXT,
    facebook_link TEXT,
    website_link TEXT,
    music_link TEXT,
    itunes_link TEXT,
    email TEXT,
    phone TEXT,
    address TEXT,
    conf_ref INTEGER,
    tmp TEXT,
    search TEXT
);
INSERT INTO event_type (serial, original_serial, deep_link_serial, name, name_index, name_first, name_last, sort_order, subtitle, description,
        picture_url, picture_big_url, top_filter_ref, event_type_category_ref, venue_ref, hashtag, twitter_link, email, phone) VALUES
    (1, 'I201', 'night-owls', 'The Night Owls', 'night owls', NULL, NULL, 1, 'Folk band', 'A five-piece folk band from the harbour side.',
        '${server_root}files/images/index.png', '${server_root}files/images/index_big.png', 2, 1, 1, '#nightowls', 'nightowlsband', 'band@example.org', NULL),
    (2, 'I202', 'paper-moon', 'Paper Moon Theatre', 'paper moon theatre', NULL, NULL, 2, 'Theatre company', 'Puppet and shadow theatre for all ages.',
        '${server_root}files/images/index.png', '${server_root}files/images/index_big.png', 2, 2, 3, '#papermoon', NULL, 'theatre@example.org', '0117 000 0102'),
    (3, 'I203', 'lantern-makers', 'Lantern Makers', 'lantern makers', NULL, NULL, 3, 'Artists collective', 'Artists who build the lanterns for the finale.',
        '${server_root}files/images/index.png', '${server_root}files/images/index_big.png', 2, 2, 6, NULL, NULL, NULL, NULL),
    (4, 'I204', 'harbour-sports-club', 'Harbour Sports Club', 'harbour sports club', NULL, NULL, 4, 'Swimming and running club', 'Runs the harbour swim and the night run.',
        '${server_root}files/images/index.png', '${server_root}files/images/index_big.png', 1, 3, 7, NULL, NULL, 'club@example.org', NULL),
    (5, 'I205', 'dj-lumen', 'DJ Lumen', 'lumen', 'DJ', 'Lumen', 5, 'Light and sound DJ', 'Electronic sets with live light projection.',
        '${server_root}files/images/index.png', '${server_root}files/images/index_big.png', 2, 1, 2, '#djlumen', 'djlumen', NULL, NULL),
    (6, 'I206', 'street-choir', 'Street Choir', 'street choir', NULL, NULL, 6, 'Community choir', 'Sixty voices singing winter songs.',
        '${server_root}files/images/index.png', '${server_root}files/images/index_big.png', 2, 1, 1, NULL, NULL, NULL, NULL);

CREATE TABLE event (
    serial INTEGER PRIMARY KEY,
    original_serial TEXT,
    deep_link_serial TEXT,
    name TEXT,
    name_index TEXT,
    subtitle TEXT,
    description TEXT,
    time_start TEXT,
    time_stop TEXT,
    time_display TEXT,
    tba INTEGER DEFAULT 0,
    show_whatson INTEGER DEFAULT 1,
    event_type INTEGER,
    venue INTEGER,
    venue_main_ref INTEGER,
    top_filter_ref INTEGER,
    event_ref INTEGER,
    parent_ref INTEGER,
    group_event INTEGER DEFAULT 0,
    picture_url TEXT,
    picture_big_url TEXT,
    hashtag TEXT,
    ugc_hashtag TEXT,
    price REAL,
    tickets_type TEXT,
    tickets_url TEXT,
    news_atom_url TEXT,
    photos_atom_url TEXT,
    photos_ugc_url TEXT,
    photos_ugc_atom_url TEXT,
    videos_atom_url TEXT,
    shop_atom_url TEXT,
    weather_atom_url TEXT,
    traffic_atom_url TEXT,
    detail_color_theme TEXT,
    detail_kml_url TEXT,
    website_link TEXT,
    youtube_link TEXT,
    twitter_link TEXT,
    feedback_set_ref INTEGER,
    rank INTEGER,
    sort_order INTEGER,
    search TEXT
);
INSERT INTO event (serial, original_serial, deep_link_serial, name, subtitle, description, time_start, time_stop, time_display,
        tba, show_whatson, event_type, venue, top_filter_ref, event_ref, group_event, picture_url, picture_big_url, hashtag, price) VALUES
    -- Saturday 12 December
    (1, 'E1001', 'opening-night', 'Opening night', 'Music and lights on the quay', 'The festival opens with a choir, a band and the first lights on the water.',
        '2026-12-12 18:00:00', '2026-12-12 23:00:00', NULL, 0, 1, NULL, 1, 2, NULL, 1, '${server_root}files/images/event.png', '${server_root}files/images/event_big.png', '#harbourlights', NULL),
    (2, 'E1002', 'night-owls-live', 'The Night Owls live', 'Opening night concert', NULL,
        '2026-12-12 19:00:00', '2026-12-12 20:30:00', NULL, 0, 1, 1, 1, 2, 1, 0, NULL, NULL, NULL, 12.5),
    (3, 'E1003', 'street-choir-opening', 'Street Choir sings', 'Winter songs on the quay', NULL,
        '2026-12-12 18:00:00', '2026-12-12 18:45:00', NULL, 0, 1, 6, 1, 2, 1, 0, NULL, NULL, NULL, NULL),
    (4, 'E1004', 'lantern-workshop-1', 'Lantern making workshop', 'Make your own lantern', 'Paper, willow and a small light: take your lantern to the finale.',
        '2026-12-12 14:00:00', '2026-12-12 16:00:00', NULL, 0, 1, 3, 6, 2, NULL, 0, '${server_root}files/images/event.png', NULL, NULL, 3),
    (5, 'E1005', 'harbour-swim', 'Harbour swim', 'One lap of the basin', 'A cold-water swim of 500 metres.',
        '2026-12-12 10:00:00', '2026-12-12 11:30:00', NULL, 0, 1, 4, 7, 1, NULL, 0, '${server_root}files/images/event.png', NULL, NULL, 5),
    (6, 'E1006', 'dj-lumen-late', 'Late light DJ set', 'Until half past one', NULL,
        '2026-12-12 23:30:00', '2026-12-13 01:30:00', NULL, 0, 1, 5, 2, 2, NULL, 0, NULL, NULL, NULL, 8),
    (7, 'E1007', 'after-party', 'Opening after-party', 'After midnight in the tent', NULL,
        '2026-12-13 00:30:00', '2026-12-13 02:00:00', NULL, 0, 1, 5, 2, 2, NULL, 0, NULL, NULL, NULL, NULL),
    -- Sunday 13 December
    (8, 'E1008', 'torch-day-1', 'Torch Day 1: city parade', 'From the library to the quay', 'The festival torch is carried through the city centre.',
        '2026-12-13 17:00:00', '2026-12-13 18:30:00', NULL, 0, 1, NULL, 5, 3, NULL, 0, '${server_root}files/images/event.png', NULL, '#torch', NULL),
    (9, 'E1009', 'tide-keeper-1', 'The Tide Keeper', 'Shadow puppet play', 'A lighthouse keeper and the sea, told with shadows and music.',
        '2026-12-13 15:00:00', '2026-12-13 16:15:00', NULL, 0, 1, 2, 3, 2, NULL, 0, NULL, NULL, NULL, 8),
    (10, 'E1010', 'light-trail', 'Winter light trail', 'Walk the river path', 'Twelve light installations along the river.',
        '2026-12-13 16:00:00', '2026-12-13 21:00:00', NULL, 0, 1, 3, 4, 2, NULL, 0, '${server_root}files/images/event.png', NULL, NULL, NULL),
    (11, 'E1011', 'food-market-1', 'Street food market', 'Forty stalls', NULL,
        '2026-12-13 11:00:00', '2026-12-13 19:00:00', NULL, 0, 1, NULL, 2, 2, NULL, 0, '${server_root}files/images/event.png', NULL, NULL, NULL),
    -- Monday 14 December
    (12, 'E1012', 'night-run', 'Night run 5k', 'Two laps of the harbour', 'A five kilometre run with head torches.',
        '2026-12-14 19:00:00', '2026-12-14 20:00:00', NULL, 0, 1, 4, 7, 1, NULL, 0, '${server_root}files/images/event.png', NULL, NULL, 5),
    (13, 'E1013', 'storytelling', 'Storytelling for children', 'Winter tales', 'Stories by lantern light for ages four to ten.',
        '2026-12-14 10:30:00', '2026-12-14 11:30:00', NULL, 0, 1, NULL, 5, 2, NULL, 0, NULL, NULL, NULL, NULL),
    (14, 'E1014', 'torch-day-2', 'Torch Day 2: harbour crossing', 'By boat across the basin', NULL,
        '2026-12-14 17:00:00', '2026-12-14 18:00:00', NULL, 0, 1, NULL, 1, 3, NULL, 0, NULL, NULL, '#torch', NULL),
    (15, 'E1015', 'gallery-talk', 'Gallery talk', 'Meet the lantern makers', NULL,
        '2026-12-14 18:00:00', '2026-12-14 19:00:00', NULL, 0, 0, 3, 4, 2, NULL, 0, NULL, NULL, NULL, NULL),
    -- Tuesday 15 December
    (16, 'E1016', 'light-and-sound', 'DJ Lumen: light and sound', 'Projection and beats', NULL,
        '2026-12-15 20:00:00', '2026-12-15 22:00:00', NULL, 0, 1, 5, 2, 2, NULL, 0, NULL, NULL, NULL, 10),
    (17, 'E1017', 'tide-keeper-2', 'The Tide Keeper', 'Shadow puppet play', NULL,
        '2026-12-15 15:00:00', '2026-12-15 16:15:00', NULL, 0, 1, 2, 3, 2, NULL, 0, NULL, NULL, NULL, 8),
    (18, 'E1018', 'food-market-2', 'Street food market', 'Forty stalls', NULL,
        '2026-12-15 11:00:00', '2026-12-15 19:00:00', NULL, 0, 1, NULL, 2, 2, NULL, 0, '${server_root}files/images/event.png', NULL, NULL, NULL),
    -- Wednesday 16 December
    (19, 'E1019', 'closing-concert', 'Closing concert', 'Band and choir together', 'The Night Owls and the Street Choir close the festival.',
        '2026-12-16 19:00:00', '2026-12-16 21:30:00', NULL, 0, 1, 1, 1, 2, NULL, 0, '${server_root}files/images/event.png', '${server_root}files/images/event_big.png', NULL, 15),
    (20, 'E1020', 'torch-day-3', 'Torch Day 3: lantern finale', 'All lanterns on the quay', NULL,
        '2026-12-16 21:30:00', '2026-12-16 22:00:00', NULL, 0, 1, 3, 1, 3, NULL, 0, NULL, NULL, '#torch', NULL),
    (21, 'E1021', 'surprise-guest', 'Surprise guest', 'To be announced', NULL,
        '2026-12-16 00:00:00', '2026-12-16 23:59:00', 'Time to be announced', 1, 1, NULL, 3, 2, NULL, 0, NULL, NULL, NULL, NULL);
UPDATE venue SET top_filter_venue_ref = 2 WHERE is_scavenger_hunt = 1;
UPDATE event SET venue_main_ref = (SELECT COALESCE(venue.parent_ref, venue.serial) FROM venue WHERE venue.serial = event.venue);
UPDATE event SET name_index = lower(name), sort_order = serial, detail_color_theme = 'blue';
UPDATE event SET tickets_url = '${server_root}files/tickets.html' WHERE price IS NOT NULL;

CREATE TABLE event_event_category_links (
    serial INTEGER PRIMARY KEY,
    event INTEGER,
    event_category INTEGER
);
INSERT INTO event_event_category_links (event, event_category) VALUES
    (1, 1), (2, 1), (3, 1), (4, 3), (4, 2), (5, 5), (6, 1), (7, 1), (8, 6), (8, 3), (9, 2), (9, 3), (10, 2), (10, 3),
    (11, 4), (12, 5), (13, 3), (14, 6), (15, 2), (16, 1), (17, 2), (17, 3), (18, 4), (19, 1), (20, 6), (20, 3), (21, 1),
    (21, 2), (21, 3), (21, 4), (21, 5), (21, 6), (21, 7), (21, 8), (21, 9), (21, 10), (21, 11);

CREATE TABLE event_event_type_links (
    serial INTEGER PRIMARY KEY,
    event INTEGER,
    event_type INTEGER
);
INSERT INTO event_event_type_links (event, event_type)
    SELECT serial, event_type FROM event WHERE event_type IS NOT NULL ORDER BY serial;
INSERT INTO event_event_type_links (event, event_type) VALUES (1, 1), (1, 6), (19, 6), (20, 3);

-- Event type to index category.
CREATE TABLE event_categories_types_links (
    serial INTEGER PRIMARY KEY,
    event_type INTEGER,
    event_type_category INTEGER
);
INSERT INTO event_categories_types_links (event_type, event_type_category) VALUES
    (1, 1), (5, 1), (6, 1), (2, 2), (3, 2), (4, 3);

-- Event type to event category (a separate table with a singular name).
CREATE TABLE event_categories_types_link (
    event_type INTEGER,
    event_category INTEGER
);
INSERT INTO event_categories_types_link (event_type, event_category) VALUES
    (1, 1), (5, 1), (6, 1), (2, 2), (2, 3), (3, 2), (3, 3), (4, 5);

CREATE TABLE event_event_links (
    event_parent INTEGER,
    event_child INTEGER
);
INSERT INTO event_event_links (event_parent, event_child) VALUES (1, 2), (1, 3);

CREATE TABLE event_type_event_type_links (
    event_type_parent INTEGER,
    event_type_child INTEGER
);
INSERT INTO event_type_event_type_links (event_type_parent, event_type_child) VALUES (3, 2);

CREATE TABLE sponsor (
    serial INTEGER PRIMARY KEY,
    title TEXT,
    subtitle TEXT,
    logo_url TEXT,
    visit_url TEXT
);
INSERT INTO sponsor VALUES
    (1, 'Quayside Bakery', 'Warm bread all festival', '${server_root}files/images/sponsor.png', '${server_root}files/sponsors/bakery.html'),
    (2, 'Harbour Ferry Company', 'Free crossings on festival nights', '${server_root}files/images/sponsor.png', '${server_root}files/sponsors/ferry.html');

CREATE TABLE sponsor_event_links (
    event INTEGER,
    sponsor INTEGER
);
INSERT INTO sponsor_event_links VALUES (1, 1), (1, 2), (11, 1), (18, 1), (14, 2);

CREATE TABLE sponsor_venue_links (
    venue INTEGER,
    sponsor INTEGER
);
INSERT INTO sponsor_venue_links VALUES (1, 2), (2, 1);

CREATE TABLE event_kml (
    serial INTEGER PRIMARY KEY,
    event INTEGER,
    kml_url TEXT,
    style TEXT
);

CREATE TABLE advertising_banners (
    serial INTEGER PRIMARY KEY,
    ad_type TEXT,
    text TEXT,
    sponsor TEXT,
    link_url TEXT,
    time_start TEXT,
    time_stop TEXT,
    gps_lat REAL,
    gps_long REAL,
    picture BLOB,
    picture_url TEXT
);
INSERT INTO advertising_banners (serial, ad_type, text, sponsor, link_url, time_start, time_stop, gps_lat, gps_long, picture_url) VALUES
    (1, 'banner', 'Free ferry crossings every festival night', 'Harbour Ferry Company', '${server_root}files/sponsors/ferry.html',
        '2026-12-12 00:00:00', '2026-12-17 00:00:00', NULL, NULL, '${server_root}files/images/banner.png'),
    (2, 'banner', 'Hot drinks at the Quayside Bakery stall', 'Quayside Bakery', '${server_root}files/sponsors/bakery.html',
        '2026-12-12 00:00:00', '2026-12-17 00:00:00', 51.4505, -2.5985, '${server_root}files/images/banner.png');

-- Search text: lower-case names and subtitles with the venue and index names.
UPDATE event SET search = lower(name || ' ' || COALESCE(subtitle, '') || ' ' ||
    COALESCE((SELECT venue.name FROM venue WHERE venue.serial = event.venue), '') || ' ' ||
    COALESCE((SELECT group_concat(event_type.name, ' ') FROM event_event_type_links JOIN event_type ON event_type.serial = event_event_type_links.event_type
        WHERE event_event_type_links.event = event.serial), ''));
UPDATE venue SET search = lower(name || ' ' || COALESCE(subtitle, '') || ' ' || COALESCE(address_street, ''));
UPDATE event_type SET search = lower(name || ' ' || COALESCE(subtitle, ''));

-- == launch ==

-- == events ==
-- What's on shows the top filters; the filter screen offers the time window, top filters and categories.
INSERT INTO settings (name, value, default_value) VALUES
    ('CONFIG_enable_schedule_tab_top_filter', '1', NULL),
    ('CONFIG_filter_screen_filter_time_slider', '1', NULL),
    ('CONFIG_filter_screen_filter_top_filter', '1', NULL),
    ('CONFIG_filter_screen_filter_categories', '1', NULL),
    ('top_filter_details_fragment_class', 'com.selbero.azimov.fragments.TopFilterDetails_F', NULL);
-- Feeds of the first street food market's details (news, tickets, weather: JSON; shop: RSS).
UPDATE event SET news_atom_url = '${server_root}files/events/news.json', tickets_url = '${server_root}files/events/tickets.json',
    weather_atom_url = '${server_root}files/events/weather.json', shop_atom_url = '${server_root}files/events/shop.rss' WHERE serial = 11;

-- == places ==
-- The festival site overlay is listed on the main map (Maps button) and drawn there from its tile zip.
UPDATE overlay_map SET show_main_map = 1 WHERE serial = 1;
-- Scavenger hunt (lantern trail), torch tracking and getting there.
INSERT INTO settings (name, value, default_value) VALUES
    ('CONFIG_scavenger_hunt', '1', NULL),
    ('SEMANTICS_scavenger_hunt_rules_description', 'Find the lanterns on the trail: check in at each place on the list when you are there. Check in at all of them to get your festival badge.', NULL),
    ('INFO_scavenger_hunt_register_url', '${server_root}files/places/hunt_register.html', NULL),
    ('INFO_scavenger_hunt_success_url', '${server_root}files/places/hunt_success.html', NULL),
    ('INFO_scavenger_hunt_close_url', '${server_root}files/places/hunt_close.html', NULL),
    ('CONFIG_torch_tracking_url', '${server_root}places/torch.json', NULL),
    ('CONFIG_torch_tracking_interval', '30', NULL),
    ('CONFIG_torch_tracking_expiration', '300', NULL),
    ('CONFIG_detail_spectator_journey_url', '${server_root}files/places/journey.html?from={:user_lat:},{:user_long:}&to={:spectator_journey_serial:}&date={:date:}&time={:time:}', NULL),
    ('CONFIG_detail_realtime_traffic_endpoint_url', '${server_root}files/places/VenueIncidents.xml', NULL),
    ('SEMANTICS_detail_venue_header_sponsor', 'Sponsors', NULL),
    ('SEMANTICS_detail_venue_header_subvenue', 'At this venue', NULL),
    ('SEMANTICS_detail_event_header_subevent_parent', 'Part of', NULL),
    ('SEMANTICS_map_scavenger_hunt_title', 'Lantern trail', NULL),
    ('SEMANTICS_detail_venue_scavenger_checkin', 'Check in here for the lantern trail', NULL),
    ('SEMANTICS_detail_venue_scavenger_checked', 'Checked in on the lantern trail', NULL),
    ('SEMANTICS_detail_venue_scavenger_toofar', 'Come closer to check in', NULL);
UPDATE venue SET spectator_journey_serial = 'BRS-QUAY', realtime_traffic_serial = '0100BRZ01' WHERE serial = 1;
UPDATE venue SET spectator_journey_serial = 'BRS-PARK', realtime_traffic_serial = '0100BRZ02' WHERE serial = 2;
INSERT INTO event_kml (event, kml_url, style) VALUES (8, '${server_root}files/places/torch_day_1.kml', 'walkinthepark');

-- == favourites ==
INSERT INTO settings (name, value, default_value) VALUES
    ('CONFIG_enable_favorite_syncing', 'true', NULL),
    ('API_favorite_sync_get_url', '${server_root}members/favorites_get.php', NULL),
    ('API_favorite_sync_set_url', '${server_root}members/favorites_set.php', NULL),
    ('CONFIG_favorite_sync_new_account', '${server_root}members/new_account.php', NULL),
    ('CONFIG_favorite_sync_forgot_password', '${server_root}members/forgot_password.php', NULL),
    ('CONFIG_enable_notes_favorites_rating', 'true', NULL),
    ('CONFIG_enable_attendees_syncing', 'true', NULL),
    ('API_send_message_url', '${server_root}members/send_message.php', NULL);

-- == buzz ==
-- Buzz hub: news and gallery feeds served under /files/buzz/, the YouTube search term (the list is
-- fetched from gdata.youtube.com), web pages that are only opened. Event 1 has photo, user-photo and
-- video feeds (an event's media section opens them).
INSERT INTO settings (name, value, default_value) VALUES
    ('info_news_rss_url', '${server_root}files/buzz/news.rss', NULL),
    ('CONFIG_photo_gallery_url', '${server_root}files/buzz/gallery.rss', NULL),
    ('INFO_youtube_url', 'harbourlights', NULL),
    ('info_website_url', 'http://harbourlights.example.org/', NULL),
    ('INFO_website_url_additional', 'http://harbourlights.example.org/info', NULL),
    ('INFO_website_url_additional2', 'http://harbourlights.example.org/links', NULL),
    ('info_facebook_url', 'http://www.facebook.com/harbourlights.example', NULL),
    ('info_twitter_url', 'http://mobile.twitter.com/harbourlights_example', NULL),
    ('info_social_banner_url', 'http://harbourlights.example.org/social', NULL),
    ('info_livexp_terms_and_conditions_url', 'http://harbourlights.example.org/photo-terms', NULL);
UPDATE event SET photos_atom_url = '${server_root}files/buzz/gallery.rss',
    photos_ugc_url = '${server_root}files/buzz/user_photos.json',
    videos_atom_url = '${server_root}files/buzz/videos.json' WHERE serial = 1;

-- == social ==
-- Sharing and check-in: app keys of the social services (Twitter's and Foursquare's APIs are answered
-- by the stand-in under /social/), the festival's Facebook place, the photo tweet of the opening night.
INSERT INTO settings (name, value, default_value) VALUES
    ('AUTH_twitter_key', 'hl-twitter-consumer-key', NULL),
    ('AUTH_twitter_secret', 'hl-twitter-consumer-secret', NULL),
    ('CONFIG_twitter_enable', 'true', NULL),
    ('AUTH_facebook_key', '104857600000001', NULL),
    ('AUTH_facebook_secret', 'hl-facebook-app-secret', NULL),
    ('info_facebook_places_event_id', '110000000000001', NULL),
    ('AUTH_foursquare_key', 'HLFOURSQUARECLIENTID', NULL),
    ('AUTH_foursquare_secret', 'HLFOURSQUARECLIENTSECRET', NULL),
    ('CONFIG_foursquare_redirect_url', 'http://harbourlights.example.org/foursquare/callback', NULL),
    ('CONFIG_foursquare_date_verified', '20121201', NULL),
    ('CONFIG_foursquare_api_url', '${server_root}social/foursquare/v2/', NULL),
    ('CONFIG_enable_share_your_photo_12android', 'true', NULL);
UPDATE venue SET facebook_places_id = '110000000000003' WHERE serial = 3;
UPDATE event SET ugc_hashtag = '#harbourlights #openingnight' WHERE serial = 1;


-- == misc ==
