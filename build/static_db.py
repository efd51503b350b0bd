"""Writes src/main/assets/databases/dravaza_static.db, the Room asset of app.dravaza.map.StaticDatabase.

Schema, indexes, identity hash and version 3 are those StaticDatabase_Impl states; the rows are a few
real lunar features (IAU names, centres in degrees, diameters in km).
"""
import math, os, sqlite3

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "assets", "databases", "dravaza_static.db")

DDL = [
    "CREATE TABLE IF NOT EXISTS `moon_placemark` (`_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `clean_name` TEXT NOT NULL, `approval_dt` TEXT NOT NULL, `origin` TEXT NOT NULL, `text_transform` INTEGER NOT NULL DEFAULT 1, `zoom` REAL NOT NULL DEFAULT 99, `diameter` REAL NOT NULL, `center_lon` REAL NOT NULL, `center_lat` REAL NOT NULL, `code` TEXT NOT NULL, `min_lon` REAL NOT NULL, `max_lon` REAL NOT NULL, `min_lat` REAL NOT NULL, `max_lat` REAL NOT NULL, `link` TEXT NOT NULL, `patronymic_lon` REAL, PRIMARY KEY(`_id`))",
    "CREATE INDEX IF NOT EXISTS `moon_placemark_center` ON `moon_placemark` (`center_lat`, `center_lon`)",
    "CREATE INDEX IF NOT EXISTS `moon_placemark_diameter` ON `moon_placemark` (`diameter` DESC)",
    "CREATE INDEX IF NOT EXISTS `moon_placemark_name` ON `moon_placemark` (`name`)",
    "CREATE INDEX IF NOT EXISTS `moon_placemark_zoom_code` ON `moon_placemark` (`zoom`, `code`)",
    "CREATE INDEX IF NOT EXISTS `moon_placemark_zoom_name` ON `moon_placemark` (`zoom` ASC, `name` DESC)",
    "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)",
    "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd362b4e1649854a13c0d6ac6e5cbbf88')",
]

# name, approval, origin, text_transform, zoom, diameter km, centre lon, centre lat, code
FEATURES = [
    ("Oceanus Procellarum", "1935", "Ocean of Storms.", 0, 1, 2568.0, -56.68, 20.67, "OC"),
    ("Mare Imbrium", "1935", "Sea of Showers.", 0, 1, 1146.0, -15.6, 32.8, "ME"),
    ("Mare Tranquillitatis", "1935", "Sea of Tranquility.", 0, 1, 873.0, 30.83, 8.35, "ME"),
    ("Montes Apenninus", "1935", "Apennine Mountains, Italy.", 1, 2, 600.0, -3.7, 18.9, "MO"),
    ("Copernicus", "1935", "Nicolaus Copernicus, Polish astronomer (1473-1543).", 0, 2, 96.07, -20.08, 9.62, "AA"),
    ("Tycho", "1935", "Tycho Brahe, Danish astronomer (1546-1601).", 0, 2, 85.29, -11.36, -43.31, "AA"),
    ("Plato", "1935", "Plato, Greek philosopher (427-347 BC).", 0, 3, 100.68, -9.38, 51.62, "AA"),
    ("Vallis Alpes", "1935", "Alps, European mountain range.", 1, 3, 166.0, 3.2, 48.5, "VA"),
    ("Apollo 11", "1970", "Apollo 11 landing site; Astronauts Neil Armstrong and Edwin Aldrin, 20 July 1969.", 0, 4, 0.0, 23.47297, 0.67408, "LF"),
]

KM_PER_DEG = 1737.4 * math.pi / 180


def main():
    if os.path.exists(OUT):
        os.remove(OUT)
    db = sqlite3.connect(OUT)
    for sql in DDL:
        db.execute(sql)
    for i, (name, approved, origin, transform, zoom, diameter, lon, lat, code) in enumerate(FEATURES, 1):
        half_lat = diameter / 2 / KM_PER_DEG
        half_lon = half_lat / math.cos(math.radians(lat))
        db.execute("INSERT INTO moon_placemark (_id, name, clean_name, approval_dt, origin, text_transform, zoom,"
                   " diameter, center_lon, center_lat, code, min_lon, max_lon, min_lat, max_lat, link, patronymic_lon)"
                   " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL)",
                   (i, name, name, approved, origin, transform, zoom, diameter, lon, lat, code,
                    round(lon - half_lon, 3), round(lon + half_lon, 3),
                    round(lat - half_lat, 3), round(lat + half_lat, 3), ""))
    db.execute("PRAGMA user_version = 3")
    db.commit()
    db.execute("VACUUM")
    db.close()


if __name__ == "__main__":
    main()
