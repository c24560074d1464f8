[playlist]
NumberOfEntries=1
File1=http://localhost:8000/live
Title1=Local Radio
Length1=-1
Version=2
