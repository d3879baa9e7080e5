-- Schema version 14. A statement ends on the line that ends with ";".
CREATE TABLE user (
id INTEGER PRIMARY KEY AUTOINCREMENT,
name TEXT,
description TEXT,
is_default INTEGER DEFAULT 0,
order_no INTEGER DEFAULT 0
);
CREATE TABLE account (
id INTEGER PRIMARY KEY AUTOINCREMENT,
user_id INTEGER,
name TEXT,
initial_balance NUMERIC DEFAULT 0,
currency TEXT,
image TEXT,
description TEXT,
order_no INTEGER DEFAULT 0,
is_default INTEGER DEFAULT 0,
account_no TEXT,
pin TEXT,
security_code TEXT,
holder TEXT,
expiration TEXT,
payment_limit_online NUMERIC,
payment_limit_shop NUMERIC
);
-- Seven columns in this order: MainActivity inserts row 0 by position.
CREATE TABLE category (
id INTEGER PRIMARY KEY AUTOINCREMENT,
name TEXT,
description TEXT,
type TEXT,
order_no INTEGER,
return_type INTEGER,
color INTEGER
);
CREATE TABLE payment_status (
id INTEGER PRIMARY KEY AUTOINCREMENT,
name TEXT,
description TEXT,
order_no INTEGER DEFAULT 0,
is_default INTEGER DEFAULT 0
);
CREATE TABLE transactions (
id INTEGER PRIMARY KEY AUTOINCREMENT,
date TEXT,
time TEXT,
amount NUMERIC,
type TEXT,
category INTEGER,
account INTEGER,
payment_status INTEGER,
user INTEGER,
reason TEXT,
description TEXT,
ref TEXT,
receipt_img TEXT,
tags TEXT,
created_date TEXT DEFAULT (datetime('now','localtime')),
last_update TEXT DEFAULT (datetime('now','localtime')),
status INTEGER DEFAULT 1,
is_repeat INTEGER DEFAULT 0,
repeat_id INTEGER,
transfer_id INTEGER DEFAULT NULL,
contact TEXT,
return_date TEXT,
return_time TEXT,
is_loans INTEGER DEFAULT 0,
loans_id INTEGER,
odometer NUMERIC,
tripmeter NUMERIC,
fuel_price NUMERIC,
volume NUMERIC,
full_tank BOOL DEFAULT 0
);
CREATE TABLE transfer (
id INTEGER PRIMARY KEY AUTOINCREMENT,
from_user INTEGER,
to_user INTEGER,
from_account INTEGER,
to_account INTEGER,
from_amount NUMERIC,
to_amount NUMERIC,
rate NUMERIC,
transfer_date TEXT,
description TEXT,
status INTEGER DEFAULT 1
);
CREATE TABLE budget (
id INTEGER PRIMARY KEY AUTOINCREMENT,
name TEXT,
amount NUMERIC,
period INTEGER,
category TEXT,
account TEXT,
current_amount NUMERIC DEFAULT 0,
last_amount NUMERIC DEFAULT 0,
status INTEGER DEFAULT 1
);
CREATE TABLE repeat_transactions (
id INTEGER PRIMARY KEY AUTOINCREMENT,
type TEXT,
category INTEGER,
account INTEGER,
payment_status INTEGER,
user INTEGER,
reason TEXT,
description TEXT,
ref TEXT,
tags TEXT,
time TEXT,
amount NUMERIC,
rate NUMERIC,
from_user INTEGER,
to_user INTEGER,
from_account INTEGER,
to_account INTEGER,
repeating_type INTEGER,
daily_repeat_number INTEGER,
weekly_repeat_number INTEGER,
weekly_repeat_date TEXT,
monthly_repeat_number INTEGER,
monthly_repeat_date INTEGER,
start_date TEXT,
end_date TEXT,
last_update TEXT
);
CREATE TABLE todo (
id INTEGER PRIMARY KEY AUTOINCREMENT,
title TEXT,
type INTEGER,
color INTEGER,
status INTEGER,
date INTEGER,
content TEXT
);
CREATE TABLE saved_search (
id INTEGER PRIMARY KEY AUTOINCREMENT,
search_name TEXT,
transaction_name TEXT,
receipt TEXT,
amount_from TEXT,
amount_to TEXT,
date_from TEXT,
date_to TEXT,
created_date_from TEXT,
created_date_to TEXT,
modified_date_from TEXT,
modified_date_to TEXT,
categories TEXT,
account TEXT,
payment_status TEXT,
contact TEXT,
description TEXT,
tags TEXT,
transaction_type TEXT
);
CREATE TABLE calendar_event (
id INTEGER PRIMARY KEY AUTOINCREMENT,
event_id INTEGER,
transaction_id INTEGER
);
CREATE TABLE exchange (
currency TEXT,
rate NUMERIC
);
