module milalin

go 1.19
