-- interpret.db (version 3), read by Services/cSQLiteManager through util.SQLiteAssetHelper.
-- The build runs this script with sqlite3 into target/assets/databases/interpret.db.
-- Keys: planet short names of Script/Planet (sun .. plut, MC, ASC), the entries of the arrays
-- short_signs and short_aspects, and the TYPE and POL values that cSQLiteManager asks for.
-- Texts are short plain texts (HTML without tags) naming the combination, in English (ENG) and
-- French (FRA).
--
-- Transit scores follow one rule (GetHWL shows (score+1)*LEVEL, summed over at most 7 aspects,
-- on bars of 0..100):
--   LEVEL = 3 for a transiting Uranus, Neptune or Pluto, 2 for Jupiter or Saturn, else 1;
--   base  = 2 for a conjunction, trine, sextile, quintile, biquintile, novile or binovile,
--           1 for a semi-sextile, septile or biseptile, 0 for the others (hard aspects);
--   HEALTH, WORK, LOVE = base, plus 1 when the natal planet rules that field
--           (health: sun, mars, ASC; work: satu, jupi, MC; love: venu, moon).
PRAGMA user_version = 3;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TEMP TABLE planet (code TEXT, eng TEXT, fra TEXT, lvl INTEGER, field TEXT);
INSERT INTO planet VALUES
 ('sun','the Sun','le Soleil',1,'H'), ('moon','the Moon','la Lune',1,'L'),
 ('merc','Mercury','Mercure',1,''), ('venu','Venus','Vénus',1,'L'), ('mars','Mars','Mars',1,'H'),
 ('jupi','Jupiter','Jupiter',2,'W'), ('satu','Saturn','Saturne',2,'W'),
 ('uran','Uranus','Uranus',3,''), ('nept','Neptune','Neptune',3,''), ('plut','Pluto','Pluton',3,''),
 ('MC','the Midheaven','le Milieu du Ciel',1,'W'), ('ASC','the Ascendant','l''Ascendant',1,'H');

CREATE TEMP TABLE sign (code TEXT, eng TEXT, fra TEXT);
INSERT INTO sign VALUES
 ('ari','Aries','Bélier'), ('tau','Taurus','Taureau'), ('gem','Gemini','Gémeaux'),
 ('can','Cancer','Cancer'), ('leo','Leo','Lion'), ('vir','Virgo','Vierge'),
 ('lib','Libra','Balance'), ('sco','Scorpio','Scorpion'), ('sag','Sagittarius','Sagittaire'),
 ('cap','Capricorn','Capricorne'), ('aqu','Aquarius','Verseau'), ('pis','Pisces','Poissons');

CREATE TEMP TABLE aspect (code TEXT, eng TEXT, fra TEXT, base INTEGER);
INSERT INTO aspect VALUES
 ('conj','conjunction','conjonction',2), ('opp','opposition','opposition',0),
 ('tri','trine','trigone',2), ('sqr','square','carré',0), ('sext','sextile','sextile',2),
 ('qcx','quincunx','quinconce',0), ('ssxt','semi-sextile','semi-sextile',1),
 ('ssqr','semi-square','semi-carré',0), ('sesq','sesquiquadrate','sesqui-carré',0),
 ('qnt','quintile','quintile',2), ('bqnt','biquintile','biquintile',2),
 ('sep','septile','septile',1), ('bsep','biseptile','biseptile',1),
 ('nov','novile','nonagone',2), ('bnov','binovile','binonagone',2);

CREATE TABLE natal (TYPE TEXT, DISCR TEXT, POL TEXT, ENG TEXT, FRA TEXT);
INSERT INTO natal
 SELECT 'Sun', s.code, p.pol,
        'The Sun in ' || s.eng || ', with a ' || p.eng || ' Moon.',
        'Le Soleil en ' || s.fra || ', avec une Lune ' || p.fra || '.'
 FROM sign s, (SELECT 'm' AS pol, 'masculine' AS eng, 'masculine' AS fra
               UNION ALL SELECT 'w', 'feminine', 'féminine') p;
INSERT INTO natal
 SELECT 'Asc', code, 'na', 'The Ascendant in ' || eng || '.', 'L''Ascendant en ' || fra || '.'
 FROM sign;
INSERT INTO natal
 SELECT 'Asc', code, 'na', 'The Ascendant conjunct ' || eng || '.',
        replace('L''Ascendant conjoint à ' || fra || '.', 'à le ', 'au ')
 FROM planet WHERE code NOT IN ('MC', 'ASC');
INSERT INTO natal
 SELECT 'moon', code, 'na', 'The Moon in ' || eng || '.', 'La Lune en ' || fra || '.'
 FROM sign;

CREATE TABLE transit (TRANSIT TEXT, ASPECT TEXT, NATAL TEXT, ENG TEXT, FRA TEXT,
                      LEVEL INTEGER, HEALTH INTEGER, WORK INTEGER, LOVE INTEGER);
INSERT INTO transit
 SELECT t.code, a.code, n.code,
        replace('Transiting ' || t.eng || ' ' || a.eng || ' natal ' || n.eng || '.', 'the ', ''),
        replace(t.fra || ' en transit, ' || a.fra || ' à ' || n.fra || ' natal.', 'à le ', 'au '),
        t.lvl, a.base + (n.field = 'H'), a.base + (n.field = 'W'), a.base + (n.field = 'L')
 FROM planet t, aspect a, planet n;

CREATE TABLE synastry (NATAL_1 TEXT, ASPECT TEXT, NATAL_2 TEXT, ENG TEXT, FRA TEXT);
INSERT INTO synastry
 SELECT f.code, a.code, s.code,
        f.eng || ' ' || a.eng || ' ' || s.eng, f.fra || ' ' || a.fra || ' ' || s.fra
 FROM planet f, aspect a, planet s;
