-- Course languages (id by the 51-language numbering, name in the language itself) and the other
-- languages of the world quiz (English name, sample sentence where one is given).
INSERT INTO language (code, id, name, en_name, sentence) VALUES
('DE', 11, 'Deutsch', 'German', 'Guten Tag, wie geht es Ihnen?'),
('EN', 14, 'English', 'English', 'Hello, how are you?'),
('FR', 20, 'Français', 'French', 'Bonjour, comment allez-vous ?'),
('AF', NULL, NULL, 'Afrikaans', 'Goeie môre, hoe gaan dit?'),
('AM', NULL, NULL, 'Amharic', NULL),
('AR', NULL, NULL, 'Arabic', 'مرحبا، كيف حالك؟'),
('AY', NULL, NULL, 'Aymara', NULL),
('CA', NULL, NULL, 'Catalan', 'Bon dia, com estàs?'),
('DA', NULL, NULL, 'Danish', 'Goddag, hvordan har du det?'),
('ES', NULL, NULL, 'Spanish', 'Buenos días, ¿cómo está usted?'),
('EU', NULL, NULL, 'Basque', 'Kaixo, zer moduz?'),
('FJ', NULL, NULL, 'Fijian', 'Bula! Vacava tiko?'),
('GL', NULL, NULL, 'Galician', 'Bos días, como estás?'),
('HI', NULL, NULL, 'Hindi', 'नमस्ते, आप कैसे हैं?'),
('HT', NULL, NULL, 'Haitian Creole', 'Bonjou, kijan ou ye?'),
('IT', NULL, NULL, 'Italian', 'Buongiorno, come sta?'),
('JA', NULL, NULL, 'Japanese', 'こんにちは、お元気ですか？'),
('KL', NULL, NULL, 'Greenlandic', 'Aluu! Qanoq ippit?'),
('KO', NULL, NULL, 'Korean', '안녕하세요, 잘 지내세요?'),
('MI', NULL, NULL, 'Maori', 'Kia ora, kei te pēhea koe?'),
('NL', NULL, NULL, 'Dutch', 'Goedendag, hoe gaat het met u?'),
('PL', NULL, NULL, 'Polish', 'Dzień dobry, jak się masz?'),
('PT', NULL, NULL, 'Portuguese', 'Bom dia, como está?'),
('QU', NULL, NULL, 'Quechua', NULL),
('RM', NULL, NULL, 'Romansh', NULL),
('SM', NULL, NULL, 'Samoan', 'Talofa! O a mai oe?'),
('SW', NULL, NULL, 'Swahili', 'Habari yako? Karibu sana!'),
('TH', NULL, NULL, 'Thai', 'สวัสดีครับ สบายดีไหม'),
('TO', NULL, NULL, 'Tongan', 'Mālō e lelei! Fēfē hake?'),
('VI', NULL, NULL, 'Vietnamese', 'Xin chào, bạn khỏe không?'),
('XH', NULL, NULL, 'Xhosa', NULL),
('ZH', NULL, NULL, 'Chinese', '你好，你好吗？'),
('ZU', NULL, NULL, 'Zulu', 'Sawubona, unjani?');

-- French alphabet: 26 letters, 2 images per letter (zip entries NNa.png, NNb.png), audio NN.mp3.
INSERT INTO alphabet (lang, images, images_url, audios_url) VALUES
('FR', 2, 'http://www.images.example/alphabet/FRimages.zip', 'http://www.lessons.example/alphabet/FRaudios.zip');

INSERT INTO alphabet_letter (lang, pos, phonetic) VALUES
('FR', 1, '[a] – ami'), ('FR', 2, '[be] – bébé'), ('FR', 3, '[se] – ceci'), ('FR', 4, '[de] – dé'),
('FR', 5, '[ə] – le'), ('FR', 6, '[ɛf] – fête'), ('FR', 7, '[ʒe] – gel'), ('FR', 8, '[aʃ] – hache'),
('FR', 9, '[i] – île'), ('FR', 10, '[ʒi] – joli'), ('FR', 11, '[ka] – kilo'), ('FR', 12, '[ɛl] – lit'),
('FR', 13, '[ɛm] – mer'), ('FR', 14, '[ɛn] – nid'), ('FR', 15, '[o] – or'), ('FR', 16, '[pe] – pain'),
('FR', 17, '[ky] – qui'), ('FR', 18, '[ɛʁ] – rue'), ('FR', 19, '[ɛs] – sel'), ('FR', 20, '[te] – thé'),
('FR', 21, '[y] – une'), ('FR', 22, '[ve] – vélo'), ('FR', 23, '[dubləve] – wagon'), ('FR', 24, '[iks] – taxi'),
('FR', 25, '[iɡʁɛk] – yeux'), ('FR', 26, '[zɛd] – zéro');

INSERT INTO grammar (llc, nlc, title, url) VALUES
('FR', 'EN', 'French grammar', 'www.courses.example/grammar/FR_EN.htm'),
('FR', 'DE', 'Französische Grammatik', 'www.courses.example/grammar/FR_DE.htm');
