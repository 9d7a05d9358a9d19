-- Schema of the course database. DatabaseAccessor runs this file, then every db/seed_*.sql file
-- in name order, statement by statement. Texts are stored once per language, keyed by the
-- language code.

-- Languages: id and name (in the language itself) only for the course languages; en_name names
-- every language in the world quiz, sentence is its sample text.
CREATE TABLE language (code TEXT PRIMARY KEY, id INTEGER UNIQUE, name TEXT, en_name TEXT NOT NULL, sentence TEXT);

-- Lesson titles and the 20 phrases of each lesson (pos 1..20).
CREATE TABLE lesson (lang TEXT NOT NULL, sort_no INTEGER NOT NULL, title TEXT NOT NULL, PRIMARY KEY (lang, sort_no));
CREATE TABLE phrase (lang TEXT NOT NULL, sort_no INTEGER NOT NULL, pos INTEGER NOT NULL, text TEXT NOT NULL, PRIMARY KEY (lang, sort_no, pos));

-- Numbers 1..100 written out.
CREATE TABLE numeral (lang TEXT NOT NULL, n INTEGER NOT NULL, text TEXT NOT NULL, PRIMARY KEY (lang, n));

-- Vocabulary: the same id means the same topic or word in every language.
CREATE TABLE vocab_topic (id INTEGER NOT NULL, lang TEXT NOT NULL, name TEXT NOT NULL, PRIMARY KEY (id, lang));
CREATE TABLE vocab_word (id INTEGER NOT NULL, lang TEXT NOT NULL, topic_id INTEGER NOT NULL, text TEXT NOT NULL, PRIMARY KEY (id, lang));

-- Opposites: type 0 adjectives, 1 nouns, 2 verbs.
CREATE TABLE opposite (type INTEGER NOT NULL, pos INTEGER NOT NULL, lang TEXT NOT NULL, word TEXT NOT NULL, opposite TEXT NOT NULL, PRIMARY KEY (type, pos, lang));

-- Countries: flag is the number of raw resource f<flag>; continent as in the world quiz;
-- lang is the main language, other_langs further codes separated by spaces.
CREATE TABLE country (flag INTEGER PRIMARY KEY, continent TEXT NOT NULL, name TEXT NOT NULL, capital TEXT NOT NULL, lang TEXT NOT NULL, other_langs TEXT NOT NULL, police TEXT, fire TEXT, medical TEXT, calling_code TEXT);

-- Alphabet: one row per language, one phonetic hint per letter (pos 1..count).
CREATE TABLE alphabet (lang TEXT PRIMARY KEY, images INTEGER NOT NULL, images_url TEXT, audios_url TEXT);
CREATE TABLE alphabet_letter (lang TEXT NOT NULL, pos INTEGER NOT NULL, phonetic TEXT NOT NULL, PRIMARY KEY (lang, pos));

-- Grammar page per learning and native language (url without scheme).
CREATE TABLE grammar (llc TEXT NOT NULL, nlc TEXT NOT NULL, title TEXT NOT NULL, url TEXT NOT NULL, PRIMARY KEY (llc, nlc));

-- The user's scores and study plan; both start empty.
CREATE TABLE score (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, score TEXT, date TEXT, language_id TEXT, level TEXT);
CREATE TABLE study_plan (_id INTEGER PRIMARY KEY AUTOINCREMENT, llc TEXT NOT NULL, nlc TEXT NOT NULL, phrase_id INTEGER NOT NULL, learning_text TEXT, native_text TEXT, UNIQUE (llc, nlc, phrase_id));
