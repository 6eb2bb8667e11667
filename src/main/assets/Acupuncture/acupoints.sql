-- The user manual's acupoint database, made for this project: a small set of cures, body
-- positions, reflex regions and the units that join them. PointDatabase runs it on first open.
-- picture_path is "a.png:b.png" and picture_coordinate "x,y:x,y" (the first for the plain
-- pictures, the second for the marked ones under Acupuncture/img/del). Reflex coordinates are on
-- the 320 scale that the detail view stretches to its region pictures.
CREATE TABLE cure_sick (sick_cure_id INTEGER PRIMARY KEY, cure_sick TEXT NOT NULL, cure_sick_category TEXT NOT NULL, mode TEXT NOT NULL, _note TEXT NOT NULL, unit_id TEXT NOT NULL, reflect_unit_id TEXT NOT NULL);
CREATE TABLE position (international_code TEXT PRIMARY KEY, position_name TEXT NOT NULL, category_method_1 TEXT NOT NULL, position_description TEXT NOT NULL, picture_path TEXT NOT NULL, picture_coordinate TEXT NOT NULL);
CREATE TABLE reflect (unit_id TEXT PRIMARY KEY, reflect_region TEXT NOT NULL, category_method_1 TEXT NOT NULL, position_description TEXT NOT NULL, massage_method_1 TEXT NOT NULL, picture_path TEXT NOT NULL, picture_coordinate TEXT NOT NULL);
CREATE TABLE unit_position (unit_id TEXT NOT NULL, sick_position_id TEXT NOT NULL, TimePeriod TEXT NOT NULL, Frequency TEXT NOT NULL, Strength TEXT NOT NULL, PulseWidth TEXT NOT NULL);
CREATE TABLE unit_reflect (unit_id TEXT NOT NULL, sick_reflect_id TEXT NOT NULL);
INSERT INTO cure_sick VALUES (1, 'Headache', 'Head and neck', '2', '', 'U1', 'RU1');
INSERT INTO cure_sick VALUES (2, 'Stiff neck', 'Head and neck', '2', '', 'U2', 'RU2');
INSERT INTO cure_sick VALUES (3, 'Insomnia', 'Sleep', '3', 'Trouble falling asleep', 'U3', 'RU3');
INSERT INTO cure_sick VALUES (4, 'Indigestion', 'Digestion', '4', 'Fullness after meals', 'U4', 'RU4');
INSERT INTO cure_sick VALUES (5, 'Hiccups', 'Digestion', '4', 'Short spasms', 'U5', '');
INSERT INTO position VALUES ('GB20', 'Fengchi', 'Head and neck', 'Below the base of the skull, in the hollow between the two large neck muscles.', 'head_01.png:head_01.png', '100,60:100,60');
INSERT INTO position VALUES ('LI4', 'Hegu', 'Hand', 'On the back of the hand, between the thumb and the index finger bones.', 'hand_01.png:hand_01.png', '70,120:70,120');
INSERT INTO position VALUES ('HT7', 'Shenmen', 'Hand', 'On the wrist crease, on the little-finger side.', 'hand_01.png:hand_01.png', '140,250:140,250');
INSERT INTO position VALUES ('ST36', 'Zusanli', 'Leg', 'Four finger widths below the kneecap, one finger width outside the shinbone.', 'leg_01.png:leg_01.png', '110,90:110,90');
INSERT INTO position VALUES ('CV12', 'Zhongwan', 'Abdomen', 'On the midline, halfway between the navel and the lower end of the breastbone.', 'body_01.png:body_01.png', '100,160:100,160');
INSERT INTO position VALUES ('BL2', 'Zanzhu', 'Face', 'At the inner end of the eyebrow.', '', '0,0:0,0');
INSERT INTO reflect VALUES ('R1', 'Head zone', 'Sole', 'The pad of the big toe.', 'Press with the thumb in small circles for one minute.', 'foot_01.png', '16,5');
INSERT INTO reflect VALUES ('R2', 'Neck zone', 'Sole', 'The base of the big toe.', 'Stroke across the base of the toe ten times.', 'foot_01.png', '16,9');
INSERT INTO reflect VALUES ('R3', 'Solar plexus zone', 'Sole', 'The hollow below the ball of the foot.', 'Hold a steady press for thirty seconds.', 'foot_01.png', '18,15');
INSERT INTO reflect VALUES ('R4', 'Stomach zone', 'Palm', 'The centre of the palm, on the thumb side.', 'Knead with the thumb for one minute.', 'palm_01.png', '14,16');
INSERT INTO unit_position VALUES ('U1', 'GB20', '10', '5', '8', '200');
INSERT INTO unit_position VALUES ('U1', 'LI4', '10', '10', '6', '200');
INSERT INTO unit_position VALUES ('U2', 'BL2', '5', '5', '4', '150');
INSERT INTO unit_position VALUES ('U2', 'GB20', '15', '8', '8', '250');
INSERT INTO unit_position VALUES ('U3', 'HT7', '20', '2', '4', '150');
INSERT INTO unit_position VALUES ('U3', 'ST36', '20', '2', '6', '200');
INSERT INTO unit_position VALUES ('U4', 'CV12', '15', '10', '6', '200');
INSERT INTO unit_position VALUES ('U4', 'ST36', '15', '10', '8', '200');
INSERT INTO unit_position VALUES ('U5', 'BL2', '5', '5', '4', '150');
INSERT INTO unit_reflect VALUES ('RU1', 'R1');
INSERT INTO unit_reflect VALUES ('RU2', 'R2');
INSERT INTO unit_reflect VALUES ('RU2', 'R1');
INSERT INTO unit_reflect VALUES ('RU3', 'R3');
INSERT INTO unit_reflect VALUES ('RU4', 'R4');
