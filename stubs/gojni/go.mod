module gojni

go 1.19

require milalin v0.0.0

replace milalin => ../../src/main/go
