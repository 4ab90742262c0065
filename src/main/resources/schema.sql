-- Schema for SequenceGenProcessor: the sequence it draws ids from and the README example's table.
-- Both live in the connecting user's schema (APP for user app).
CREATE SEQUENCE order_seq AS BIGINT START WITH 1;
CREATE TABLE orders (ID BIGINT PRIMARY KEY, NAME VARCHAR(100));
